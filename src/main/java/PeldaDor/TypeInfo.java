package PeldaDor;

/**
 * A data type of the source: its name, java.sql.Types code and precision.
 */
public class TypeInfo
{
    private final String name;
    private final int sqlType;
    private final int precision;

    public TypeInfo(String name, int sqlType, int precision)
    {
        this.name = name;
        this.sqlType = sqlType;
        this.precision = precision;
    }

    public String getName() { return name; }
    public int getSqlType() { return sqlType; }
    public int getPrecision() { return precision; }
}
