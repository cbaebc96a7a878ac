package PeldaDor;

/**
 * A plug-in that answers a metadata request by adding rows to a MetadataRecord.
 */
public interface MetadataPlugin
{
  String getName();

  void execute(MetadataRecord record) throws FunctionException;
}
