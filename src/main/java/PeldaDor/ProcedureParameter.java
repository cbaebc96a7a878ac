/*
 * Holds the catalog description of one procedure parameter, set once by the constructor and read
 * through getters. Most getters return their field as given. getPrecision returns the same stored
 * length as getLength. getAttribute lower-cases the requested name before looking it up.
 */
package PeldaDor;

import java.util.Hashtable;

/**
 * One parameter of a stored procedure as its catalog describes it. The type is the JDBC
 * procedure column kind: 1 in, 2 in/out, 4 out, 3 result, 5 return value, 0 unknown.
 */
public class ProcedureParameter
{
  private final int ordinal;
  private final String name;
  private final String catalog;
  private final String schema;
  private final int nullable;
  private final Object defaultValue;
  private final String remark;
  private final String procedureName;
  /**
   * Kept as passed: the constructor does not check that it is one of the listed kinds.
   */
  private final int type;
  private final int sqlType;
  private final String typeName;
  /**
   * The only size stored: getLength and getPrecision both return it.
   */
  private final int length;
  private final int scale;
  private final boolean required;
  /**
   * May be null; entries are found only when their keys are lower case, because getAttribute
   * lower-cases the name it is given.
   */
  private final Hashtable<String, Object> attributes;

  public ProcedureParameter(int ordinal, String name, String catalog, String schema, String procedureName,
      String columnName, int type, int sqlType, String typeName, int length, int scale, int nullable,
      boolean required, Object defaultValue, String remark, Hashtable<String, Object> attributes)
  {
    this.ordinal = ordinal;
    this.name = name;
    this.catalog = catalog;
    this.schema = schema;
    this.nullable = nullable;
    this.defaultValue = defaultValue;
    this.remark = remark;
    this.procedureName = procedureName;
    this.type = type;
    this.sqlType = sqlType;
    this.typeName = typeName;
    this.length = length;
    this.scale = scale;
    this.required = required;
    this.attributes = attributes;
  }

  public int getOrdinal() { return ordinal; }
  public String getName() { return name; }
  public String getCatalog() { return catalog; }
  public String getSchema() { return schema; }
  public String getProcedureName() { return procedureName; }
  public int getType() { return type; }
  public int getSqlType() { return sqlType; }
  public String getTypeName() { return typeName; }
  public int getLength() { return length; }
  /**
   * There is no separate precision field, so a parameter with length 10 also reports precision 10.
   */
  public int getPrecision() { return length; }
  public int getScale() { return scale; }
  public boolean isRequired() { return required; }
  /** java.sql.DatabaseMetaData.procedureNoNulls, procedureNullable or procedureNullableUnknown. */
  public int getNullable() { return nullable; }
  public Object getDefaultValue() { return defaultValue; }
  public String getRemark() { return remark; }

  /**
   * A named attribute of the parameter, such as "default"; null when it has none.
   */
  public Object getAttribute(String name)
  {
    // For example, getAttribute("Default") looks up "default". A null map yields null instead of
    // throwing. toLowerCase here uses the default locale, so the key it produces can depend on the
    // system's locale settings.
    return attributes == null ? null : attributes.get(name.toLowerCase());
  }
}
