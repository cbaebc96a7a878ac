package PeldaDor;

/**
 * Names of the functions the engine evaluates itself, in their canonical spelling: the
 * aggregates and their JSON counterparts.
 */
public class FunctionNames
{
    public static final String COUNT = "COUNT";

    public static final String[] NAMES = {
        COUNT, "SUM", "MIN", "MAX", "AVG",
        "JSON_EXTRACT", "JSON_COUNT", "JSON_SUM", "JSON_MIN", "JSON_MAX"
    };
}
