package PeldaDor;

/**
 * A value bound to a parameter of a statement: its name ("@p1", "?1"...), JDBC type code and
 * direction (0 unknown, 1 in, 2 in/out, 4 out, as the JDBC procedure column codes).
 */
public class BindParam
{
  private String name;
  private int type;
  private Object value;
  private int direction;

  public BindParam(String name, Object value)
  {
    this(name, java.sql.Types.OTHER, value);
  }

  public BindParam(String name, int type, Object value)
  {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public int getType() { return type; }
  public Object getValue() { return value; }
  public void setValue(Object value) { this.value = value; }
  public int getDirection() { return direction; }
}
