/*
 * Carries a numeric error code with an exception message, and getErrorText maps known codes to
 * localized text.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Extended exception, contains an error code.
 */
public final class ConnectionException
  extends Exception {

  public int errorCode;

  public ConnectionException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * HTTP 503, 504 and 502 all map to the same CONN_ERR_UNREACHABLE text; any other code returns
   * null.
   */
  public final String getErrorText() {
    String localizedText = null;
    switch (errorCode) {
      case HttpConnection.HTTP_UNAVAILABLE:
        localizedText = Localizer.getString("CONN_ERR_UNREACHABLE");
        break;
      case HttpConnection.HTTP_GATEWAY_TIMEOUT:
        localizedText = Localizer.getString("CONN_ERR_UNREACHABLE");
        break;
      case HttpConnection.HTTP_BAD_GATEWAY:
        localizedText = Localizer.getString("CONN_ERR_UNREACHABLE");
    }
    return localizedText;
  }

}
