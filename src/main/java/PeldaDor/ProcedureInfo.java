package PeldaDor;

import java.util.Map;

/**
 * A stored procedure or function of the data source.
 */
public class ProcedureInfo
{
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String remark;
    private final Map<String, String> extraInfo;

    public ProcedureInfo(String catalog, String schema, String name, String remark, String type,
            Map<String, String> extraInfo)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.remark = remark;
        this.extraInfo = extraInfo;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getName() { return name; }
    public String getRemark() { return remark; }

    /**
     * The kind of the procedure or function, as the source's catalog gives it
     * (java.sql.DatabaseMetaData.procedureReturnsResult...).
     */
    public String getType() { return type; }
}
