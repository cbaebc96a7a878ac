package PeldaDor;

import java.util.Random;

/**
 * Number parsing and random values for the script formatters.
 */
public class FunctionSupport
{
  /**
   * Parses text as a double into result[0]; false when it is null or not a number.
   */
  public static boolean tryParse(String text, double[] result)
  {
    try {
      result[0] = Double.parseDouble(text.trim());
      return true;
    }
    catch (RuntimeException ex) {
      return false;
    }
  }

  /**
   * Parses text as an int into result[0]; false when it is null or not an integer.
   */
  public static boolean tryParseInt(String text, int[] result)
  {
    try {
      result[0] = Integer.parseInt(text.trim());
      return true;
    }
    catch (RuntimeException ex) {
      return false;
    }
  }

  /**
   * Throws the error of a formatter given a value that is not a number.
   */
  public static void invalidArgument(String functionName, String value) throws FunctionException
  {
    throw ErrorFactory.create(functionName, "Invalid number: {0}.", new Object[] { value });
  }

  public static double random()
  {
    return Math.random();
  }

  // The same seed gives the same value.
  public static double seededRandom(int seed)
  {
    return new Random(seed).nextDouble();
  }
}
