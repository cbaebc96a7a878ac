package PeldaDor;

/**
 * Body part of PrefixedEncoder, an OCTET STRING.
 */
class BodyCodec extends SupportBase {
}
