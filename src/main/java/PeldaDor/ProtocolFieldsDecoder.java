/*
 * Decodes one DER sequence into public fields in a fixed order. The order is version, algorithm
 * identifier, attributes, an optional [0] tagged field followed by signature bytes, extensions,
 * payload, and an optional trailing [1] tagged field. Optional parts that are absent leave their
 * fields at the initial defaults.
 */
package PeldaDor;

class ProtocolFieldsDecoder {
    public int version = 0;
    public AlgorithmIdentifier algorithmId = new AlgorithmIdentifier();
    public AttributeList attributes = new AttributeList();
    public TaggedField primaryTag = null;
    public AttributeList extensions = new AttributeList();
    public byte[] payload = GlobalSettings.EMPTY_BYTES;
    public TaggedField secondaryTag = null;
    public byte[] signature = GlobalSettings.EMPTY_BYTES;

	public void decode(DerReader derReader) {
		derReader.beginSequence();
		this.version = derReader.readInt();
		this.algorithmId.decode(derReader);
		this.attributes.decode(derReader);
		int tag = derReader.readTag();
		// context-specific [0]
		if (tag == 160) {
			// The tagged field's header is skipped before its contents are decoded.
			derReader.skipHeader();
			this.primaryTag = new TaggedField(tag);
			this.primaryTag.decode(derReader);
			this.signature = derReader.readBytes();
		}
		this.extensions.decode(derReader);
		this.payload = derReader.readPayload();
		// The [1] field is tried only if the sequence still holds data after the payload.
		if (derReader.hasNext()) {
			int tag1 = derReader.readTag();
			// context-specific [1]
			if (tag1 == 161) {
				this.secondaryTag = new TaggedField(tag1);
				this.secondaryTag.decode(derReader);
			}
		}
		// Closes the sequence opened at the start, so the reader must be positioned on that
		// sequence when decode is called.
		derReader.endSequence();
	}
    
}
