// Stand-in for the Facebook Android SDK (com.facebook.android, a sign-in service, not served):
// an error of a dialog's page load. The stand-in shows no pages, so it never raises one.
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;
}
