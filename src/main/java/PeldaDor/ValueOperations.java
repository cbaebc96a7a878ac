package PeldaDor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * Arithmetic on evaluated values, giving a result of the requested SQL type.
 */
public class ValueOperations
{
  /**
   * The absolute value of a number as the given java.sql.Types type; decimals get the given scale.
   * The last argument is not used.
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
        return number.setScale(scale, RoundingMode.HALF_UP);
      default:
        return number.doubleValue();
    }
  }
}
