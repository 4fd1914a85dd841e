// Stand-in for the Facebook Android SDK (com.facebook.android, a sign-in service, not served):
// an error reported by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private int errorCode = 0;
    private String errorType;

    public FacebookError(String message) {
        super(message);
    }

    public FacebookError(String message, String type, int code) {
        super(message);
        errorType = type;
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }
}
