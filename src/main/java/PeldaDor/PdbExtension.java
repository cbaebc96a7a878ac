package PeldaDor;

/**
 * Extension part of PrefixedCodec, an OCTET STRING.
 */
class PdbExtension extends SupportBase {
}
