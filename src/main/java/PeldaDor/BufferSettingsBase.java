package PeldaDor;

/**
 * Settings with a buffer size.
 */
class BufferSettingsBase {
    int bufferSize;
}
