/*
 * Holds one table's metadata as given to the constructor, plus index and privilege entries keyed
 * by grantor that are added later through the setters. Property lookups parse the properties text
 * again on every call; no parsed result is kept.
 */
package PeldaDor;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Metadata of a table.
 */
public class TableInfo {
    private String catalog;
    private String schema;
    private String name;
    private String type;
    private String properties;
    private String remark;
    private boolean hidden;
    /**
     * Holds the caller's map itself, not a copy, so later changes the caller makes to it show
     * here.
     */
    private Map<String, String> extraInfo;
    /** Index and privileges of the table, per grantor. */
    private final Map<String, Integer> indexes = new HashMap<String, Integer>();
    /**
     * Keyed by grantor: a second setPrivileges call for the same grantor replaces the earlier
     * mask, and setIndex behaves the same way for indexes.
     */
    private final Map<String, PrivilegeMask> privileges = new HashMap<String, PrivilegeMask>();

    public TableInfo(String catalog, String schema, String name, String type, String properties, String remark,
            boolean hidden, Map<String, String> extraInfo) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.properties = properties;
        this.remark = remark;
        this.hidden = hidden;
        this.extraInfo = extraInfo;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * A property from the table's properties text, "Name=Value;Name=Value"; null when it is not
     * there.
     */
    public String getProperty(String name) {
        // Parses the whole text for this one lookup, so n lookups cost n parses, while
        // getProperties returns every entry from a single parse.
        return new ExtraInfoParser().parse(properties).get(name);
    }

    /**
     * The table's properties read from its properties text.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        // Properties is a Hashtable, so a null name or value in the parsed map would throw
        // NullPointerException here.
        p.putAll(new ExtraInfoParser().parse(properties));
        return p;
    }

    public void setIndex(String grantor, int index) {
        indexes.put(grantor, index);
    }

    public void setPrivileges(String grantor, PrivilegeMask mask) {
        privileges.put(grantor, mask);
    }
}
