package PeldaDor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * Arithmetic on evaluated values, giving a result of the requested SQL type.
 */
public class ValueOperations
{
  /**
   * The absolute value of a number as the given java.sql.Types type; decimals get the given scale,
   * and keep their own where it is not known (0, as for a value the engine computed). The last
   * argument is not used.
   */
  public Object absolute(Object value, int typeCode, int scale, Object context)
  {
    BigDecimal number = new BigDecimal(value.toString().trim()).abs();
    switch (typeCode) {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        return number.intValueExact();
      case Types.BIGINT:
        return number.longValueExact();
      case Types.DECIMAL:
      case Types.NUMERIC:
        return scale > 0 ? number.setScale(scale, RoundingMode.HALF_UP) : number;
      default:
        return number.doubleValue();
    }
  }

  /**
   * a op b for the operators +, -, *, / and % of numbers, and || of text. Integers give an integer
   * (a division drops the fraction), a double or float a double, other numbers a decimal.
   */
  public Object calculate(String operator, Object a, Object b)
  {
    if ("||".equals(operator)) {
      return a.toString() + b.toString();
    }
    BigDecimal x = new BigDecimal(a.toString().trim());
    BigDecimal y = new BigDecimal(b.toString().trim());
    if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
      double p = x.doubleValue();
      double q = y.doubleValue();
      return "+".equals(operator) ? p + q : "-".equals(operator) ? p - q : "*".equals(operator) ? p * q : "/".equals(operator) ? p / q : p % q;
    }
    boolean whole = isWhole(a) && isWhole(b);
    BigDecimal r = "+".equals(operator) ? x.add(y) : "-".equals(operator) ? x.subtract(y) : "*".equals(operator) ? x.multiply(y)
        : !"/".equals(operator) ? x.remainder(y) : whole ? x.divideToIntegralValue(y) : x.divide(y, MathContext.DECIMAL64);
    if (!whole) {
      return r;
    }
    long v = r.longValueExact();
    return a instanceof Long || b instanceof Long || v != (int) v ? (Object) v : (Object) (int) v;
  }

  private static boolean isWhole(Object value)
  {
    return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
  }
}
