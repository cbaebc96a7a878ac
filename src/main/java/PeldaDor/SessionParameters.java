package PeldaDor;

/**
 * The temporary RSA key that an export suite uses in place of a larger certificate key.
 */
public class SessionParameters {

  final RecordCipher key;

  SessionParameters(RecordCipher key) {
    this.key = key;
  }

}
