/*
 * Reads the server's X-Timestamp response header as a long.
 */
package com.sylaza.beluga.protocol;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpUtil {
  /**
   * Only the first X-Timestamp header counts. A missing header, or a value that isn't a decimal
   * long, raises BackendException rather than returning a default.
   */
  static long getServerTimestampHeader(HttpResponse httpResponse) throws BackendException {
    Header[] serverTimestampHeaders = httpResponse.getHeaders("X-Timestamp");
    if (serverTimestampHeaders.length > 0) {
      try {
        return Long.parseLong(serverTimestampHeaders[0].getValue());
      } catch (NumberFormatException e) {
        throw new BackendException("Invalid timestamp from server");
      }
    } else {
      throw new BackendException("Failed to get timestamp from server");
    }
  }
}
