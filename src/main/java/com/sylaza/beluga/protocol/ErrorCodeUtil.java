/*
 * Maps a throwable to an ErrorCode by testing ProtocolExceptions predicates in a fixed order,
 * where the first match wins and OTHER is the fallback.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.server.ErrorCode;

public class ErrorCodeUtil {
  public static ErrorCode forException(Throwable exception) {
    // Tested before the general 400 check, so an exception that matches both gets the
    // authentication code.
    if (ProtocolExceptions.isHttpAuthException(exception)) {
      return ErrorCode.HTTP_400_AUTHENTICATION;
    }
    if (ProtocolExceptions.isHttp400Exception(exception)) {
      return ErrorCode.HTTP_400_OTHER;
    }
    if (ProtocolExceptions.isHttp500Exception(exception)) {
      return ErrorCode.HTTP_500_CLASS;
    }
    if (ProtocolExceptions.isIOException(exception)) {
      return ErrorCode.CONNECTION_FAILURE;
    }
    if (ProtocolExceptions.isFacebookNeedMoreInfoException(exception)) {
      return ErrorCode.NEED_MORE_INFO_AFTER_FACEBOOK_CONNECT;
    }
    return ErrorCode.OTHER;
  }
}
