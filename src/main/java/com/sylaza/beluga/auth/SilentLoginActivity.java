/*
 * Decides where a starting user goes, without showing a login form when possible. On each resume,
 * existing auth leads to the logged-in activity. Failing that, saved Beluga or Facebook
 * credentials start a "login" operation; with neither, the user goes to the home screen. A
 * successful login leads to the logged-in activity, while a failed one opens the login activity
 * for a result. From there, RESULT_OK goes to the logged-in activity and anything else to the home
 * screen. Every route finishes this activity except the login-failure path, which waits for that
 * result.
 */
package com.sylaza.beluga.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.AuthenticatingActivityHelper;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.annotations.AuthNotRequired;
import com.sylaza.beluga.common.BelugaHttpClient;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;

/**
 * Silently try to login:
 * - If the user has a cookie, forego the login screen and go immediately to the logged-in activity.
 * - If the user has saved Beluga or Facebook credentials, try to re-login with those.
 *   If that fails, go to the login screen.
 * - Otherwise go to the home screen.
 */
@AuthNotRequired
public class SilentLoginActivity extends BelugaActivity {
  
  private static final String TAG = "SilentLoginActivity";
  
  @Inject private BelugaHttpClient httpClient;
  @Inject private AuthPrefsUtil authPrefsUtil;
  @Inject private AuthenticationManager authenticationManager;
  @Inject private AuthenticatingActivityHelper authenticatingActivityHelper;
  @Inject private CookieUtil cookieUtil;
  
  @Inject private BelugaServiceOperation loginUiOperation;
  
  /**
   * Matched in onActivityResult to recognise the return from the login activity.
   */
  private static final int LOGIN_REQUEST_CODE = 1;
  
  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.silent_login);
  }
  
  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);
    
    this.authenticatingActivityHelper.onCreate();
    
    // Unlike signup, this listener does not reset the operation; both outcomes hand off to another
    // activity.
    this.loginUiOperation.setOnCompletedListener(
        new BelugaServiceOperation.OnCompletedListener() {

          public void onSucceeded(OperationResult operationResult) {
            onLoginSuccess();
          }

          public void onFailed(ServiceException exception) {
            onLoginFailure();
          }});
    
    this.loginUiOperation.setOperationProgressIndicator(
        new DialogBasedProgressIndicator(this, "Logging in..."));
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    loginUiOperation.setOnCompletedListener(null);
    loginUiOperation.onActivityDestroyed();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // Checked first on every resume, so a user who is already authenticated never sees a login
    // attempt.
    if (this.authenticationManager.hasRequiredAuth()) {
      BLog.i(TAG, "Cookie exists. Going to podlist");
      gotoLoggedInActivity();
      finish();
      return;
    }
    
    // Only an operation still in INIT is started, so another resume while a login is under way
    // does not start a second one.
    if (this.loginUiOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
      if (this.authPrefsUtil.hasBelugaCredentials() ||
          this.authPrefsUtil.hasFacebookCredentials()) {
        BLog.i(TAG, "No cookie but have saved credentials. Running login flow.");
        runLoginFlow();
      } else {
        BLog.i(TAG, "No cookies or saved credentials. Going to home screen.");
        gotoHomeScreenActivity();
        finish();
      }
    }
  }
  
  /**
   * Beluga credentials take precedence over Facebook ones; onResume only calls this when at least
   * one kind is saved.
   */
  private void runLoginFlow() {
    UserCredentials credentials;
    
    Bundle params = new Bundle();
    
    if (this.authPrefsUtil.hasBelugaCredentials()) {
      credentials = new UserCredentials(this.authPrefsUtil.getBelugaCredentials());
      params.putParcelable("credentials", credentials);
    } else if (this.authPrefsUtil.hasFacebookCredentials()) {
      credentials = new UserCredentials(this.authPrefsUtil.getFacebookCredentials());
      params.putParcelable("credentials", credentials);
    }
    
    this.loginUiOperation.start("login", params);
  }
  
  private void onLoginSuccess() {
    BLog.i(TAG, "Successful login.");
    gotoLoggedInActivity();
    finish();
  }
  
  private void gotoLoggedInActivity() {
    Intent intent = authenticatingActivityHelper.getLoggedInActivityIntent();
    // CLEAR_TOP removes activities above the target if it is already in the task, and NO_ANIMATION
    // suppresses the transition.
    intent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | 
        Intent.FLAG_ACTIVITY_NO_ANIMATION);
    this.startActivity(intent);
  }
  
  private void onLoginFailure() {
    BLog.i(TAG, "Failed login. Going to login activity.");
    Intent intent = authenticatingActivityHelper.getLoginActivityIntent();
    intent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | 
        Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // This activity is not finished here; it waits for the login activity's result to decide the
    // next screen.
    this.startActivityForResult(intent, LOGIN_REQUEST_CODE);
  }
  
  private void gotoHomeScreenActivity() {
    Intent intent = authenticatingActivityHelper.getHomeScreenActivityIntent();
    intent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | 
        Intent.FLAG_ACTIVITY_NO_ANIMATION);
    this.startActivity(intent);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == LOGIN_REQUEST_CODE) {
      // Any other result, including the user backing out, leads to the home screen.
      if (resultCode == Activity.RESULT_OK) {   // Logged in.
        gotoLoggedInActivity();
        finish();
      } else {
        gotoHomeScreenActivity();
        finish();
      }
    }
  }
  
}
