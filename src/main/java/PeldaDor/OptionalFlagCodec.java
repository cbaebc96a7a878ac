package PeldaDor;

/**
 * Optional INTEGER (tag 2) at the end of PrefixedEncoder.
 */
class OptionalFlagCodec extends SupportBase {

    OptionalFlagCodec() {
        super(2);
    }
}
