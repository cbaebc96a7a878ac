package PeldaDor;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A child table of the relational data model: the rows of one collection column of a parent
 * table, laid out by kind.
 */
public class ChildTableLayout
{
  private final String alias;
  private final String schema;
  private final String tableName;
  private final String columnName;
  private final LayoutKind kind;

  /**
   * tableName is the child table, columnName the parent's collection column and alias the
   * parent table the query reads.
   */
  public ChildTableLayout(String alias, String schema, String tableName, String columnName, LayoutKind kind)
  {
    this.alias = alias;
    this.schema = schema;
    this.tableName = tableName;
    this.columnName = columnName;
    this.kind = kind;
  }

  /**
   * The child table of the name, "parent_column" over an array column of a table of the session:
   * one row per element. Null when there is none.
   */
  public static ChildTableLayout find(Session session, String schema, String name) throws Exception
  {
    for (int i = name.indexOf('_'); i > 0; i = name.indexOf('_', i + 1))
      for (ColumnDescriptor c : session.getColumns(null, schema, name.substring(0, i), name.substring(i + 1)))
        if (c.getType() == Types.ARRAY && c.getName().equalsIgnoreCase(name.substring(i + 1)))
          return new ChildTableLayout(c.getTableName(), c.getSchemaName(), name, c.getName(), LayoutKind.ArrayOfPrimitive);
    return null;
  }

  /**
   * The columns of the child table: those of the parent, with the array column as its element
   * (its type read from the array's type name, "INTEGER ARRAY"), and _index; each with the
   * properties of the data model (the parent column it reads and its type, as a CQL type code).
   */
  public ColumnDescriptor[] getColumns(Session session) throws Exception
  {
    List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
    for (ColumnDescriptor c : session.getColumns(null, this.schema, this.alias, null)) {
      Hashtable<String, String> properties = new Hashtable<String, String>();
      boolean element = c.getName().equals(this.columnName);
      if (!element)
        properties.put("__SOURCE_COLUMN_NAME_OF_RELATIONAL_DATAMODEL", c.getName());
      ColumnDescriptor child = ColumnDescriptor.withProperties(c, properties);
      if (element) {
        child.typeName = c.getTypeName().replaceAll("(?i)\\s*ARRAY$", "");
        child.type = Types.VARCHAR;
        for (JDBCType type : JDBCType.values())
          if (type.getName().equalsIgnoreCase(child.typeName))
            child.type = type.getVendorTypeNumber();
      }
      columns.add(child);
    }
    // A row is known by its parent's key and _index.
    ColumnDescriptor index = new ColumnDescriptor("_index", Types.INTEGER);
    index.key = true;
    columns.add(index);
    for (ColumnDescriptor c : columns) {
      int type = c.getType();
      c.tableName = this.tableName;
      c.properties.put("__source_column_cql_type_of_relational_datamodel", String.valueOf(type == Types.INTEGER ? 9
          : type == Types.BIGINT ? 2 : type == Types.BOOLEAN ? 4 : type == Types.DOUBLE ? 7 : type == Types.DECIMAL ? 6
          : type == Types.TIMESTAMP ? 11 : 13));
    }
    return columns.toArray(new ColumnDescriptor[columns.size()]);
  }

  public String getAlias()
  {
    return this.alias;
  }

  public String getSchema()
  {
    return this.schema;
  }

  public String getTableName()
  {
    return this.tableName;
  }

  public String getColumnName()
  {
    return this.columnName;
  }

  public LayoutKind getKind()
  {
    return this.kind;
  }
}
