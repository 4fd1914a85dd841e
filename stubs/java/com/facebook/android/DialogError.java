// Stand-in for the Facebook Android SDK (com.facebook.android, a sign-in service, not served):
// an error of a dialog's page load.
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final String failingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getFailingUrl() {
        return failingUrl;
    }
}
