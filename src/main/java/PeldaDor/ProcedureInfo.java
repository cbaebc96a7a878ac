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

    public ProcedureInfo(String catalog, String schema, String name, String type, String remark,
            Map<String, String> extraInfo)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.remark = remark;
        this.extraInfo = extraInfo;
    }

    public String getName()
    {
        return name;
    }
}
