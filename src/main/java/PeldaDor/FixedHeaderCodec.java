package PeldaDor;

/**
 * Header part of PrefixedEncoder, an OCTET STRING.
 */
class FixedHeaderCodec extends SupportBase {
}
