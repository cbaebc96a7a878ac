package PeldaDor;

/**
 * Texts shown to the user. The product ships its texts in English only, so a text is its own
 * translation.
 */
public class Messages {

  public static String localize(String text) {
    return text;
  }

}
