// Stand-in for the Facebook Android SDK (com.facebook.android, a sign-in service, not served):
// an error reported by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
