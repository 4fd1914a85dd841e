package com.sylaza.beluga.server;

/**
 * Why an operation failed, as ErrorCodeUtil classifies the exception that ended it.
 */
public enum ErrorCode {
    HTTP_400_AUTHENTICATION,
    HTTP_400_OTHER,
    HTTP_500_CLASS,
    CONNECTION_FAILURE,
    NEED_MORE_INFO_AFTER_FACEBOOK_CONNECT,
    OTHER,
}
