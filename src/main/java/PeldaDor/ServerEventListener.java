/*
 * Callback interface, extending BaseWriter, for server notifications: headers, status codes,
 * messages, warnings, blob blocks with their length and encoding, and close codes.
 */
package PeldaDor;

public interface ServerEventListener extends BaseWriter
{
   void onHeader(String name, int code, String value);

   void onCode(int status);

   void onMessage(int code, String text);

   /**
    * Notification about an incoming BLOB.
    */
   void onBlock(int blobType, long totalLength, int blobEncoding, byte[] blobData);

   void onWarning(int code, String text);

   void onClose(int code);
}
