package PeldaDor;

import java.sql.Types;

/**
 * Column definitions made from column metadata.
 */
final class ColumnFactory
{
  /**
   * The definition that recreates the column: its name, type name, nullability and key, with the
   * precision as size and the scale for the types that take them (text, binary and decimal), 38 as
   * the precision of a decimal of a scale but no precision.
   */
  public static ColumnDefinition fromMeta(ColumnDescriptor meta)
  {
    ColumnDefinition definition = new ColumnDefinition();
    definition.name = meta.getName();
    definition.typeName = meta.getTypeName();
    switch (meta.getType()) {
      case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
      case Types.BINARY: case Types.VARBINARY: case Types.DECIMAL: case Types.NUMERIC:
        definition.size = meta.getPrecision();
        definition.scale = meta.getScale();
        // A number the engine computes knows its scale but not its precision: the widest most databases take.
        if (definition.size == 0 && definition.scale > 0)
          definition.size = 38;
    }
    definition.nullable = meta.isNullable();
    definition.primaryKey = meta.isKey();
    return definition;
  }
}
