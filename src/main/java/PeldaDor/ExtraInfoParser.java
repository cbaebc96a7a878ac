package PeldaDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the ExtraInfo text of a metadata row, "Name=Value;Name=Value", into a map. Null or empty
 * text gives an empty map.
 */
class ExtraInfoParser
{
  public Map<String, String> parse(String text)
  {
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (StringUtil.isEmpty(text))
      return map;
    for (String part : StringUtil.split(text, ';')) {
      int eq = part.indexOf('=');
      if (eq > 0)
        map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
    }
    return map;
  }
}
