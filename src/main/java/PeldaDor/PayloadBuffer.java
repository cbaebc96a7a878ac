package PeldaDor;

class PayloadBuffer extends BinaryBlock
{
   private byte[] payload = null;

   public void setPayload(byte[] rawBytes)
   {
      payload = rawBytes;
   }

   public byte[] getPayload()
   {
      return payload;
   }

   public boolean isCompressed()
   {
      // Bit 0 of the flags marks a compressed payload.
      return ((getHeaderFlags() & (1 << 0)) == (1 << 0));
   }

   public void setCompressed()
   {
      // OR keeps any other flag bits set.
      setHeaderFlags(getHeaderFlags() | (1 << 0));
   }

   @Override
   public byte[] toBytes()
   {
      BinaryCodec buffer = new BinaryCodec();
      buffer.writeBytes(payload);
      // Every call sets the type to 6 and rebuilds the body from the current payload.
      setType(6);
      setBody(buffer.toByteArray());
      return super.toBytes();
   }

   /*
    * The raw bytes are parsed by the super class; the payload is then read out of the body.
    */
   @Override
   public void parse(byte[] rawPayload)
   {
      // This must run first, because getBody is read from the state it sets.
      super.parse(rawPayload);
      BinaryCodec buff = new BinaryCodec(getBody());
      this.payload = buff.readBytes();
   }
}
