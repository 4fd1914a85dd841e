/*
 * Carries a return destination through the sign-in screens. onCreate reads a return URI and a
 * return Intent from the hosting activity's launch Intent. Each get...ActivityIntent method builds
 * an Intent for one auth screen and copies both values back in as extras, so the destination
 * survives every hop between screens. getLoggedInActivityIntent then turns the stored values into
 * the Intent to open once sign-in ends.
 */
package com.sylaza.beluga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sylaza.beluga.auth.LoginActivity;
import com.sylaza.beluga.auth.SignupActivity;
import com.sylaza.beluga.auth.SilentLoginActivity;
import com.sylaza.beluga.auth.StartScreenActivity;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.home.HomeActivity;
import com.google.inject.Inject;

/**
 * Learns and directs the various authentication activities as needed.
 */
public class AuthenticatingActivityHelper {
  
  private final String TAG = "AuthenticatingActivityHelper";
  
  private final Activity activity;
  /**
   * Both stay null until onCreate runs, or when the launch Intent lacks the extra; null values are
   * still passed on by addReturnPartsToIntent.
   */
  private String returnUri;
  private Intent returnIntent;
  
  /**
   * Package-private so AuthenticatedActivityHelper can put the Intent it interrupted under
   * RETURN_INTENT_KEY.
   */
  final static String RETURN_URI_KEY = "return_uri";
  final static String RETURN_INTENT_KEY = "return_intent";
  
  
  @SuppressWarnings("unused")
  @Inject
  public AuthenticatingActivityHelper(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * Must call this from the activity with access to the intent that this object should 
   * use.
   */
  public void onCreate() {
    // Must run before any get...Intent call; otherwise the built Intents carry null return parts
    // and the logged-in Intent falls back to HomeActivity.
    Intent intent = activity.getIntent();
    if (intent != null) {
      returnUri = intent.getStringExtra(RETURN_URI_KEY);
      returnIntent = intent.getParcelableExtra(RETURN_INTENT_KEY);
    }
  }
  
  public Intent getHomeScreenActivityIntent() {
    Intent intent = new Intent(activity, StartScreenActivity.class);
    addReturnPartsToIntent(intent);
    return intent;
  }
  
  public Intent getLoginActivityIntent() {
    Intent intent = new Intent(activity, LoginActivity.class);
    addReturnPartsToIntent(intent);
    return intent;
  }
  
  public Intent getSilentLoginActivityIntent() {
    Intent intent = new Intent(activity, SilentLoginActivity.class);
    addReturnPartsToIntent(intent);
    return intent;
  }
  
  public Intent getSignupActivityIntent() {
    Intent intent = new Intent(activity, SignupActivity.class);
    addReturnPartsToIntent(intent);
    return intent;
  }
  
  private void addReturnPartsToIntent(Intent intent) {
    intent.putExtra(RETURN_URI_KEY, returnUri);
    intent.putExtra(RETURN_INTENT_KEY, returnIntent);
  }
  
  /**
   * Creates an intent to the page we're now authenticating.  This goes to the
   * return_uri, else to the return_intent, else to the podlist screen.
   */
  public Intent getLoggedInActivityIntent() {
    // The URI wins over the Intent: with both set, an ACTION_VIEW Intent for the URI is returned
    // and returnIntent is ignored.
    Intent intent = null;
    if (returnUri != null) {
      BLog.i(TAG, "Going to " + returnUri);
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(returnUri)); 
    } else if (returnIntent != null) {
      BLog.i(TAG, "Going to " + returnIntent);
      // Cloned so a caller adding flags or extras to the result does not change the stored
      // returnIntent.
      intent = (Intent) returnIntent.clone();
    } else {
      BLog.i(TAG, "Going to podlist.");
      intent = new Intent(activity, HomeActivity.class);
    }
    return intent;
  }
  
}
