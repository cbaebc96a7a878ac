/*
 * Buffer settings whose constructor sets the inherited buffer size to 128.
 */
package PeldaDor;

class BufferedSettings extends BufferSettingsBase {

    public BufferedSettings() {
        bufferSize = 128;
    }
}
