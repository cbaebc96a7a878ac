package PeldaDor;

/**
 * DER BIT STRING (tag 3); bytes is its content, the count of unused bits first.
 */
class BitString extends SupportBase {

    BitString() {
        super(3);
    }

    BitString(byte[] bytes) {
        this();
        this.bytes = bytes;
    }
}
