package PeldaDor;

/**
 * A parameter of a prepared statement as its source describes it.
 */
public class ParamDescriptor
{
  public String name;
  /** 1 in, 2 in/out, 4 out, as ProcedureParameter's type. */
  public int nodeTag = 1;
  public int jdbcType;
  public String configuredType;
  public int columnSize;
  public int scale;
  public int nullable;
}
