/*
 * Receives output as one call per piece: typed messages and notices, headers, tagged entries,
 * records, details and groups, list columns and list items, plain text, whole blobs and numbered
 * chunks of binary content.
 */
package PeldaDor;

public interface ContentSink
{
   void sendMessage(int msgType, String markup);

   void sendHeader(String headerValue, int headerType, String headerID);

   void sendNotice(int msgType, String markup);

   void sendEntry(int msgType, String tag, String lineID);

   void sendRecord(int msgType, String tag, String recordID, String format);

   void sendDetail(int msgType, String tag, String lineID, String format, String description);

   void sendGroup(int msgType, String tag, String groupID, String format, String[] columns);

   void sendList(String[] columns);

   void sendItem(String itemID, String format, String description, String[] columns, boolean endFlag);

   void sendText(String markup);

   void sendBlob(byte[] content, String tag, String blobID, String contentType, String name, String description,
         boolean[] flagBytes);

   /**
    * The offset is a long, so a chunk can start past the int range, while its size stays an int.
    */
   void sendChunk(int pageNo, String blobID, String blobType, String chunkType, long offset, int size, byte[] content);
}
