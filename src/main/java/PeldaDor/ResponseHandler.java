/*
 * Callback interface that receives a status code and message, raw payload bytes, and column field
 * definitions.
 */
package PeldaDor;

public interface ResponseHandler
{
   void onStatus(int code, String msg);

   void onPayload(byte[] rawPayload);
   
   void onFieldDefinition(int buffOffset, String table,
         int type,
         String table2, 
         String orgTable, 
         String name, 
         int flags);
}
