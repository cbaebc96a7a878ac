package PeldaDor;

/**
 * Options of a metadata lookup; the defaults ask for every column.
 */
public class MetadataRequest
{
}
