package PeldaDor;

/**
 * Definition of a table column: name, type with size (or precision) and scale (0 when not given),
 * and its options. generation is how its values are made (IDENTITY, AUTOINCREMENT, GENERATED ...),
 * null when they are not.
 */
public class ColumnDefinition
{
  public String name;
  public String typeName;
  public int size;
  public int scale;
  public String collation;
  public boolean nullable = true;
  public boolean unique;
  public boolean primaryKey;
  public String defaultValue;
  public String generation;
}
