package PeldaDor;

/**
 * Body part of PrefixedCodec, an OCTET STRING.
 */
class LengthPrefixCodec extends SupportBase {
}
