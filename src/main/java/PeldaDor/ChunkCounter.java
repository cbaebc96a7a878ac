package PeldaDor;

/**
 * Optional tagged part of PrefixedCodec, kept as its content octets.
 */
class ChunkCounter extends SupportBase {

    void setTag(int tag) {
        this.tag = tag;
    }
}
