package PeldaDor;

/**
 * Listener interface for data events. Extends {@link BaseWriter}.
 */
public interface DataEventListener extends BaseWriter
{
   /**
    * Notifies a status.
    */
   public void notifyStatus(int code, String msg);

   /**
    * Notifies a header block.
    */
   public void notifyHeader(String elementName, int attrSize, String attributes);

   /**
    * Notifies a message block.
    */
   public void notifyMessage(int msgType, String rawData);

   /**
    * Notifies a warning block.
    */
   public void notifyWarning(int dataType, String rawData);

   public void notifyName(String name);

   public void notifyData(String tag, byte[] data, boolean multiRef);

   public void notifyTypedData(String tag, String formatString, byte[] schemaData, boolean[] bindingFlags);

   public void notifyClose(String name);

   public void notifyRecord(String identifier, String schemaName, byte[] schemaData, boolean[] bindingVector);

   public void notifyBlob(String blobType, String contentLineType, byte[] chunkData);

   public void notifyStart(String structType);

   public void notifyEnd(String structType);
}
