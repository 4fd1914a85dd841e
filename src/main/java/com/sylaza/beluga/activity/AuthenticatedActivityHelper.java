package com.sylaza.beluga.activity;

import android.app.Activity;
import android.content.Intent;

import com.sylaza.beluga.annotations.AuthNotRequired;
import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.auth.SilentLoginActivity;
import com.google.inject.Inject;

public class AuthenticatedActivityHelper {
  
  private final AuthenticationManager authenticationManager;
  
  @SuppressWarnings("unused")
  @Inject
  public AuthenticatedActivityHelper (AuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }
  
  /**
   * Redirects to an auth screen if the given activity requires auth.
   * @return true if this was done, false otherwise.
   */
  public boolean maybeRedirectForAuth(Activity activity) {
    if (activity.getClass().getAnnotation(AuthNotRequired.class) != null) {
      // This activity doesn't require auth.
      return false;
    }
    if (authenticationManager.hasRequiredAuth()) {
      // User already has the required authentication credentials.
      return false;
    }
    // Redirect for authentication.
    Intent originalIntent = activity.getIntent(); 
    activity.finish();
    Intent intent = new Intent(activity, SilentLoginActivity.class);
    intent.putExtra(AuthenticatingActivityHelper.RETURN_INTENT_KEY, originalIntent);
    activity.startActivity(intent);
    return true;
  }
  
}
