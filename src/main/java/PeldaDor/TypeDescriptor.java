package PeldaDor;

/**
 * Type of an evaluated value: its java.sql.Types code and, for decimals, its scale.
 */
public class TypeDescriptor
{
  public final int typeCode;
  public final int scale;

  public TypeDescriptor(int typeCode, int scale)
  {
    this.typeCode = typeCode;
    this.scale = scale;
  }
}
