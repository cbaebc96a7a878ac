package PeldaDor;

import java.util.Map;

/**
 * A schema of the data source, with the extra properties the source gives it.
 */
public class SchemaInfo
{
    private final String catalog;
    private final String schema;
    private final Map<String, String> extraInfo;

    public SchemaInfo(String catalog, String schema, Map<String, String> extraInfo)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.extraInfo = extraInfo;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public String getSchema()
    {
        return schema;
    }
}
