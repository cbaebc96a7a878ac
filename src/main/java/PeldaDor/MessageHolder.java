/*
 * Reads one DER-encoded message and stores it in one of two public fields. A leading tag of 161
 * yields an extension message and any other tag a handshake message, so on a new holder only the
 * matching field is set after parse.
 */
package PeldaDor;

class MessageHolder {
  
  public HandshakeMessage handshakeMessage;
  public ExtensionMessage extensionMessage;

  public MessageHolder() {
    this.handshakeMessage = null;
    this.extensionMessage = null;
  }

  public void parse(DerReader buffer) {
    // Tag 161 marks an extension message.
    if (buffer.readTag() == 161) {
      this.extensionMessage = new ExtensionMessage();
      this.extensionMessage.parse(buffer, 161);
    }
    else {
      // Parse a handshake message.
      this.handshakeMessage = new HandshakeMessage();
      this.handshakeMessage.parse(buffer);
    }
  }

}
