package PeldaDor;

import java.util.Vector;

/**
 * This block represents an ASN.1 composite block (a block that can hold other
 * blocks). Contrary to primitive blocks, the entire composite block does not
 * need to load into the memory before it is decoded -- it can process
 * it as a stream.
 */
abstract class CompositeBlock extends AsnBlock {

	/**
	 * The running total of header and content lengths of the children completed so far.
	 */
	private int offset = 0;
	
	Vector children = new Vector();

	public CompositeBlock() {
		tag = 49;
	}
	
	public void addChild(AsnBlock child) {
		children.add(child);
	}
	
	public int childCount() {
		return children.size();
	}

	public AsnBlock getChild(int index) {
		return (AsnBlock) children.get(index);
	}

	@Override
	protected int decode(byte[] src, int pos) {
		// A child that runs out of input stays last in the list and incomplete. The early return
		// lets the next call resume that same child rather than start a new one.
		while(!complete) {
			int count = children.size();

			AsnBlock ab;
			if (count <= 0 || getChild(count - 1).complete) {
				// The block may end before another child, and an indefinite one may not yet show
				// whether its two zero bytes follow.
				pos = advance(0, src, pos);
				if (complete || indefinite && src.length <= pos + 1) {
					return pos;
				}
				// we need new block
				ab = createChild();
				children.add(ab);
			} else {
				ab = getChild(count - 1);
			}

			// Continue loading
			ab.setStreaming(false);
			int newPos = ab.read(src, pos);
			
			if (ab.complete) {

				ab.finish();
				pos = advance(ab.headerLength + ab.contentLength, src, newPos);
				continue;
			}
			return newPos;
		}
		return pos;
	}

	/**
	 * Creates a new child block. This method should be overridden by any composite block.
	 */
	protected abstract AsnBlock createChild();

	protected int advance(int length, byte[] src, int pos) {
		offset += length;
		
		// Indefinite length ends on two zero bytes, which are consumed. With fewer than two bytes
		// left, nothing is decided and the position is returned unchanged.
		if (indefinite) {
			// we have to have at least two bytes remaining
			if (src.length <= pos + 1) {
				return pos;
			}
			if (byteAt(src, pos) == 0 && byteAt(src, pos + 1) == 0 ) {
				complete = true;
				return pos + 2; // end of block reached (0x00 0x00 bytes)
			}
		} else {
			if (offset >= contentLength) {
				complete = true;
				return pos;
			}
		}
		return pos;
	}
}
