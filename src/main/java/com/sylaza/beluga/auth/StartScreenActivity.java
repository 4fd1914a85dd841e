/*
 * Shows the start screen to users who are not logged in and sends them on to login, signup or
 * Facebook sign-in. On each resume it checks for a login cookie or saved credentials. If one
 * exists, it hands off to the silent-login activity and finishes. The login and signup buttons
 * start activities supplied by the helper for a result. onActivityResult then opens the logged-in
 * activity on RESULT_OK, or reopens signup with Facebook profile data. The Facebook button runs an
 * authorize dialog, and the resulting credentials go to the server through loginUiOperation, whose
 * completion listener calls afterLoginSuccess or afterLoginError.
 */
package com.sylaza.beluga.auth;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.AuthenticatingActivityHelper;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.annotations.AuthNotRequired;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.BelugaServiceOperation.OnCompletedListener;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.FacebookLoginProfileInfo;
import com.sylaza.beluga.server.OperationResult;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.inject.Inject;
import com.tapjoy.TapjoyConnect;

import roboguice.inject.InjectView;

@AuthNotRequired
public class StartScreenActivity extends BelugaActivity
{
	/**
	 * Used only as the log tag for the Tapjoy error below.
	 */
	private String TAG = "StartScreenActivity";

	@Inject private AuthenticatingActivityHelper authenticatingActivityHelper;
	@Inject private BelugaFlurry belugaFlurry;
	@Inject private BelugaSessionLog belugaSessionLog;
	@Inject private AuthenticationManager authenticationManager;
	@Inject private Facebook facebook;
	@InjectView(R.id.login_button) private Button loginButton;
	@InjectView(R.id.join_now_button) private Button joinNowButton;
	@InjectView(R.id.facebook_login_button) private Button facebookLoginButton;

	@Inject FacebookAuthorizeHelper facebookAuthorizeHelper;
	/**
	 * Runs the server-side Facebook login. Its state gates new Facebook attempts, and it is
	 * parcelled into the instance state and read back from it.
	 */
	@Inject private BelugaServiceOperation loginUiOperation;


	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface once the window exists.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onBeforeActivityCreate(Bundle savedInstanceState)
	{
		super.onBeforeActivityCreate(savedInstanceState);
		
		// Chooses the layout by comparing the display's current sides: 480x800 gets portrait,
		// while 800x480 or a square display gets landscape. This must happen here, before
		// onActivityCreate, because the injected buttons come from whichever layout is set.
		Display display = this.getWindow().getWindowManager().getDefaultDisplay();
	    if (display.getWidth() < display.getHeight())
		{
			setContentView(R.layout.start_screen_portrait);
		}
		else
		{
			setContentView(R.layout.start_screen_landscape);
		}
	}

	@Override
	protected void onActivityCreate(Bundle savedInstanceState)
	{
		super.onActivityCreate(savedInstanceState);

		// Any Throwable from Tapjoy setup is only logged, so a failure there does not stop the
		// start screen from opening.
		try
		{
			TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Tapjoy exception", t);
		}



		authenticatingActivityHelper.onCreate();

		loginButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onLoginClicked();
			}
		});

		joinNowButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onJoinNowClick();
			}
		});

		facebookLoginButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onFacebookLoginClick();
			}
		});

		//setup operation
		loginUiOperation.setOnCompletedListener(new OnCompletedListener()
		{
			@Override
			public void onSucceeded(OperationResult result)
			{
				// Both outcomes reset the operation before acting on the result.
				// onFacebookLoginClick only starts a new attempt while the state is INIT.
				loginUiOperation.reset();
				afterLoginSuccess();
			}

			@Override
			public void onFailed(ServiceException serviceException)
			{
				loginUiOperation.reset();
				afterLoginError(serviceException);
			}
		});
		loginUiOperation.setOperationProgressIndicator(new DialogBasedProgressIndicator(this, "Logging in..."));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Detaches this activity's completion callbacks so that a login finishing later does not
		// call afterLoginSuccess or afterLoginError on a destroyed activity.
		loginUiOperation.setOnCompletedListener(null);
		loginUiOperation.onActivityDestroyed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, including the return from login or signup screens. The home-screen
		// event is reported only when no stored login exists and the screen stays visible.
		if (authenticationManager.hasLoginCookieOrSavedCredentials())
		{
			Intent intent = authenticatingActivityHelper.getSilentLoginActivityIntent();
			
			startActivity(intent);
			finish();
		}
		else
		{
			belugaFlurry.reportHomeScreenEvent();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The key must match the one read back in onRestoreInstanceState.
		outState.putParcelable("loginUiOperation", loginUiOperation.onSaveInstanceState());
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);

		loginUiOperation.onRestoreInstanceState(inState.getParcelable("loginUiOperation"));
	}

	private void onLoginClicked()
	{
		belugaSessionLog.reportEvent("HOME_LOGIN_CLICKED");

		Intent intent = authenticatingActivityHelper.getLoginActivityIntent();
		// The result comes back to onActivityResult under LOGIN_REQUEST_CODE.
		startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	private void onJoinNowClick()
	{
		belugaSessionLog.reportEvent("HOME_JOIN_NOW_CLICKED");

		Intent intent = authenticatingActivityHelper.getSignupActivityIntent();
		// SIGNUP_REQUEST_CODE equals LOGIN_REQUEST_CODE, so a signup result is handled by the same
		// branch as a login result.
		startActivityForResult(intent, SIGNUP_REQUEST_CODE);
	}

	private void onFacebookLoginClick()
	{
		belugaFlurry.reportFacebookLoginClicked();
		belugaSessionLog.reportEvent("FB_LOGIN_CLICKED");
		
		//make sure we are not currently logging in
		BelugaServiceOperation.State loginOperationState = loginUiOperation.getOperationState();
		// A tap while a login is already running, with the state not INIT, does nothing at all.
		if (loginOperationState == BelugaServiceOperation.State.INIT)
		{
			// clear the webview databases before authorizing
			getApplicationContext().deleteDatabase("webview.db");
			getApplicationContext().deleteDatabase("webviewCache.db");

			// Success hands over to afterFacebookLoginSuccess, which reads the credentials back
			// from the helper. Both error kinds show the same dialog, and a cancel is only
			// reported.
			facebookAuthorizeHelper.showDialog(new DialogListener()
			{
				@Override
				public void onComplete(Bundle values)
				{
					afterFacebookLoginSuccess();
				}

				@Override
				public void onFacebookError(FacebookError e)
				{
					afterFacebookLoginError();
				}

				@Override
				public void onError(DialogError e)
				{
					afterFacebookLoginError();
				}

				@Override
				public void onCancel()
				{
					belugaFlurry.reportFacebookGotTokenCancelled();
					belugaSessionLog.reportEvent("FB_LOGIN_CANCELLED");
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 32665 is the facebook authorize request code
		if (requestCode == 32665)
		{
			// This check runs before the request-code branches, so the authorize result always
			// goes to the helper.
			facebookAuthorizeHelper.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == LOGIN_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				Intent intent = authenticatingActivityHelper.getLoggedInActivityIntent();
				// CLEAR_TOP removes activities above an existing logged-in activity in the task.
				// finish drops this screen so that Back does not return to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			// more info needed after facebook connect
			else if (resultCode == 1)
			{
				// Reopens signup with the profile carried in the result, again under
				// LOGIN_REQUEST_CODE, so its outcome is handled by this same method.
				FacebookLoginProfileInfo facebookLoginProfileInfo = data.getParcelableExtra("facebookLoginProfileInfo");

				Intent intent = authenticatingActivityHelper.getSignupActivityIntent();
				intent.putExtra("facebookLoginProfileInfo", facebookLoginProfileInfo);

				startActivityForResult(intent, LOGIN_REQUEST_CODE);
			}
		}
	}

	private void afterFacebookLoginSuccess()
	{
		belugaSessionLog.reportEvent("FB_LOGIN_GOT_TOKEN_SUCCESS");
		belugaSessionLog.reportEvent("FB_LOGIN_ATTEMPT");
		belugaFlurry.reportFacebookGotTokenSuccess();
		belugaFlurry.reportLoginAttempt(UserCredentials.Type.FACEBOOK);

		//start facebook login through server
		Bundle parameters = new Bundle();
		// Wraps the helper's credentials as FACEBOOK-type UserCredentials and runs the "login"
		// operation. The outcome arrives in the listener set up in onActivityCreate.
		parameters.putParcelable("credentials", new UserCredentials(facebookAuthorizeHelper.getCredentialsAfterSuccess()));
		loginUiOperation.start("login", parameters);
	}

	private void afterFacebookLoginError()
	{
		belugaSessionLog.reportEvent("FB_LOGIN_ERROR");
		belugaFlurry.reportFacebookGotTokenFailure();
		Dialogs.showErrorDialog(this, "Beluga", "Failed to connect through facebook.");
	}

	private void afterLoginSuccess()
	{
		belugaSessionLog.reportEvent("FB_LOGIN_SUCCESS");
		belugaFlurry.reportLoginSuccess();

		// Reports success to any caller that started this screen for a result, before handing off
		// to the logged-in activity.
		setResult(RESULT_OK);

		Intent intent = authenticatingActivityHelper.getLoggedInActivityIntent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void afterLoginError(ServiceException e)
	{
		// For this error, the server result carries the Facebook profile as its data parcelable.
		// The profile is passed to signup, and its result returns to onActivityResult under the
		// shared request code.
		if (e.getErrorCode() == ErrorCode.NEED_MORE_INFO_AFTER_FACEBOOK_CONNECT)
		{
			belugaSessionLog.reportEvent("FB_LOGIN_NEED_MORE_INFO");
			belugaFlurry.reportLoginNeedMoreInfo();
			OperationResult result = e.getResult();
			FacebookLoginProfileInfo facebookLoginProfileInfo = (FacebookLoginProfileInfo) result.getResultDataParcelable();

			Intent intent = authenticatingActivityHelper.getSignupActivityIntent();
			intent.putExtra("facebookLoginProfileInfo", facebookLoginProfileInfo);
			startActivityForResult(intent, SIGNUP_REQUEST_CODE);
		}
		else
		{
			belugaSessionLog.reportEvent("FB_LOGIN_FAILED");
			belugaFlurry.reportLoginFailed();
			Dialogs.showErrorDialog(this, "Beluga", "Login failed.");
		}
	}

	/**
	 * Both codes are 1, so onActivityResult cannot tell login results from signup results and
	 * handles them alike.
	 */
	private static final int LOGIN_REQUEST_CODE = 1;
	private static final int SIGNUP_REQUEST_CODE = LOGIN_REQUEST_CODE;
}
