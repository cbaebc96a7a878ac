/*
 * Traces the bytes sent and received on a stream to a LogWriter. Each call logs the length at
 * level 3 and dumps the bytes at level 5, labelled with the formatted tag. Until setTracer
 * supplies a writer, both callbacks do nothing.
 */
package PeldaDor;

/**
 * Listener for tracing information.
 */
public final class TraceStreamListener implements StreamListener
{
   private LogWriter trace = null;

   private String tag = null;

   @Override
   public void onReceive(byte[] buffer, int offset, int length)
   {
      if (trace != null)
      {
         trace.log(3, ErrorMessage.TRACE_RECEIVE.format(tag), "DataIn, Length: " + length);
         // Only the bytes from offset for length are dumped, not the whole buffer.
         trace.dump(5, ErrorMessage.TRACE_RECEIVE.format(tag), buffer, offset, length);
      }
   }

   @Override
   public void onSend(byte[] buffer, int offset, int length)
   {
      if (trace != null)
      {
         trace.log(3, ErrorMessage.TRACE_SEND.format(tag), "Send Begin - Length: " + length);
         trace.dump(5, ErrorMessage.TRACE_SEND.format(tag), buffer, offset, length);
      }
   }

   @Override
   public void setTracer(LogWriter trace)
   {
      this.trace = trace;
   }

   @Override
   public void setTag(String tag)
   {
      this.tag = tag;
   }
}
