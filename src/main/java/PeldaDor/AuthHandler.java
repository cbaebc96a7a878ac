package PeldaDor;

/**
 * An authentication handler that an AuthPluginConfig works for.
 */
interface AuthHandler {
}
