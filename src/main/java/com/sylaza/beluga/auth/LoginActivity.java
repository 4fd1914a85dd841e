/*
 * Login screen for email and password. It prefills the last saved email and starts a "login"
 * service operation when sign-in is pressed; on success it returns RESULT_OK and finishes. The
 * BelugaServiceOperation carries the request: its completion listener is set in onActivityCreate
 * and cleared in onDestroy, and its state is saved and restored with the activity so a running
 * login survives recreation. Links in the sign-up text are replaced by spans that close this
 * screen and open the sign-up activity instead of following their URL.
 */
package com.sylaza.beluga.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.AuthenticatingActivityHelper;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.annotations.AuthNotRequired;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * The class implements the UI for login.
 */
@AuthNotRequired
public class LoginActivity extends BelugaActivity {

    @InjectView(R.id.email)
    private TextView emailText;

    @InjectView(R.id.password)
    private TextView passwordText;

    @InjectView(R.id.login)
    private Button signInButton;

    @InjectView(R.id.login_signup_link)
    private TextView ttSignupLink;

    @InjectView(R.id.login_forgot_password)
    private TextView ttForgotPasswordLink;

    @Inject
    private BelugaServiceOperation loginUiOperation;

    private ProgressDialog progressDialog;

    @Inject
    private BelugaFlurry belugaFlurry;

    @Inject
    private BelugaSessionLog belugaSessionLog;

    @Inject
    private AuthPrefsUtil authPrefsUtil;

    @Inject
    private AuthenticatingActivityHelper authenticatingActivityHelper;

    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {

        super.onBeforeActivityCreate(savedInstanceState);

        // The content view is set here, before onActivityCreate first uses the injected views.
        setContentView(R.layout.login);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {

        super.onActivityCreate(savedInstanceState);

        authenticatingActivityHelper.onCreate();

        // Only the email is prefilled; the saved password is never put into the field.
        BelugaCredentials credentials = authPrefsUtil.getBelugaCredentials();

        if (credentials != null) {

            emailText.setText(credentials.getIdentifier());
        }

        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

               onLoginClick();
            }
        });

        // Registered on each create and removed in onDestroy, so completion callbacks reach only
        // the live activity.
        loginUiOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {

            @Override
            public void onSucceeded(OperationResult result) {

                afterLoginSuccess();
          }

            @Override
            public void onFailed(ServiceException error) {
                // doBelugaLogin starts an attempt only in the INIT state, so the operation is
                // reset on failure to let the user press sign-in again.
                loginUiOperation.reset();
                afterLoginError(error);
            }
        });

        loginUiOperation.setOperationProgressIndicator(new DialogBasedProgressIndicator(this, "Logging in..."));

        // LinkMovementMethod is needed for the HTML links to respond to taps.
        ttSignupLink.setLinksClickable(true);
        ttSignupLink.setMovementMethod(LinkMovementMethod.getInstance());
        ttSignupLink.setText(getLoginSignupText());

        ttForgotPasswordLink.setLinksClickable(true);
        ttForgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        ttForgotPasswordLink.setText(getForgotPasswordText());
    }

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Clearing the listener keeps a late result from calling back into this destroyed
		// activity.
		loginUiOperation.setOnCompletedListener(null);
		loginUiOperation.onActivityDestroyed();
	}

	@Override
    protected void onResume() {

        super.onResume();

        belugaFlurry.reportLoginScreenEvent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that onRestoreInstanceState reads, so the two keys must match.
        outState.putParcelable("loginUiOperation", loginUiOperation.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        loginUiOperation.onRestoreInstanceState(inState.getParcelable("loginUiOperation"));
    }

    private Spanned getLoginSignupText() {

        Spanned htmlText = Html.fromHtml(getResources().getString(R.string.login_signup_html));

        SpannableStringBuilder result = new SpannableStringBuilder(htmlText);

        // Spans are read from htmlText, while their start and end are looked up on the builder,
        // which copied the same span positions.
        URLSpan[] spans = htmlText.getSpans(0, result.length(), URLSpan.class);

        for (URLSpan span : spans) {

            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);

            // The replacement covers exactly the same range. The original span is then removed so
            // that only the sign-up handler reacts to a click.
            result.setSpan(new SignupLinkSpan(span.getURL()), start, end, 0);

            result.removeSpan(span);
        }

        return result;
    }

    private Spanned getForgotPasswordText() {

        // Forgot-password links keep their plain URLSpans, so a tap follows the URL given in the
        // resource.
        return Html.fromHtml(getResources().getString(R.string.login_forgot_password_html));
    }

    private class SignupLinkSpan extends URLSpan {

        public SignupLinkSpan(String url) {

            super(url);
        }

        @Override
        public void onClick(View widget) {

            // The span's URL is ignored; a click always goes to the in-app sign-up screen.
            gotoSignupPage();
        }
    }

    private void gotoSignupPage() {

        // The screen finishes before the sign-up activity starts, so it is not left on the back
        // stack and Back from sign-up does not return here.
        finish();
        Intent intent = authenticatingActivityHelper.getSignupActivityIntent();
        startActivity(intent);
    }

    private void onLoginClick() {

        belugaFlurry.reportLoginClicked();
        belugaSessionLog.reportEvent("LOGIN_CLICKED");

        String email = emailText.getText().toString();

        // An empty email or password does nothing and shows no message. A value made only of
        // spaces is not empty, so it is sent.
        if (email.length() > 0) {

            String password = passwordText.getText().toString();

            if (password.length() > 0) {

                doBelugaLogin(new BelugaCredentials(email, password));
            }
        }
    }

    private void doBelugaLogin(BelugaCredentials credentials) {

        // Clicks in any state other than INIT are ignored, which stops a double tap from starting
        // a second login.
        if (loginUiOperation.getOperationState() == BelugaServiceOperation.State.INIT) {

            belugaFlurry.reportLoginAttempt(UserCredentials.Type.BELUGA);
            belugaSessionLog.reportEvent("LOGIN_ATTEMPT");

            Bundle params = new Bundle();
            // The credentials are wrapped in UserCredentials and passed to the "login" operation
            // as a Parcelable under the "credentials" key.
            params.putParcelable("credentials", new UserCredentials(credentials));
            loginUiOperation.start("login", params);
        }
    }

    private void afterLoginSuccess() {

        belugaFlurry.reportLoginSuccess();
        belugaSessionLog.reportEvent("LOGIN_SUCCESS");

        // RESULT_OK tells the activity that started this screen for a result that login succeeded.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void afterLoginError(ServiceException error) {

        belugaFlurry.reportLoginFailed();
        belugaSessionLog.reportEvent("LOGIN_FAILED");
        // Every failure shows the same message, and the ServiceException's details are not
        // displayed.
        Dialogs.showErrorDialog(this, "Beluga", "Login failed.");
    }
}
