package PeldaDor;

import java.io.InputStream;
import java.util.Properties;

/**
 * Facts about the product, read from product.properties beside this class when it is there; a
 * fact that is not listed gives null.
 */
final class ProductInfo
{
  private static final Properties properties = load();

  /** The comparison operators the SQL engine evaluates. */
  private static final String[] OPERATORS = { "=", "<", "<=", ">", ">=", "IN", "IS", "LIKE" };

  private static Properties load()
  {
    Properties p = new Properties();
    try (InputStream in = ProductInfo.class.getResourceAsStream("product.properties")) {
      if (in != null)
        p.load(in);
    } catch (Exception ignored) {
    }
    return p;
  }

  public static String getProperty(String name)
  {
    return properties.getProperty(name);
  }

  public static String[] operators()
  {
    return OPERATORS.clone();
  }

  /** The SQL capabilities, as listed under "SqlCap". */
  public static String sqlCapabilities()
  {
    return properties.getProperty("SqlCap");
  }
}
