/*
 * Checks the start screen and the sign-up, login and Facebook paths from it to home. Each test
 * launches StartScreenActivity, clicks a button and fills the next screen with AuthScreens.type.
 * It then hands the finished child's result back to the start screen, which starts HomeActivity.
 * Validation and login errors are read from the latest AlertDialog. The Facebook test token is
 * static, so it is cleared after every test.
 */
package com.sylaza.beluga.auth;

import static com.sylaza.beluga.auth.AuthScreens.next;
import static com.sylaza.beluga.auth.AuthScreens.returnResult;
import static com.sylaza.beluga.auth.AuthScreens.started;
import static com.sylaza.beluga.auth.AuthScreens.type;
import static com.sylaza.beluga.testing.BelugaTestSupport.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.testing.BelugaTestSupport;
import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {
    private static StartScreenActivity launch() {
        return Robolectric.buildActivity(StartScreenActivity.class).setup().get();
    }

    /**
     * Returns the message of the most recent dialog, which may come from an earlier click. The
     * login test therefore polls until the text matches.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Resets the static Facebook test token so that no later test starts with a Facebook login
     * available.
     */
    @After
    public void noFacebookToken() {
        Facebook.setTestAccessToken(null, 0);
    }

    @Test
    public void launcherShowsStartScreen() {
        // TestBelugaApplication gives the package a non-debug signature, which must select the
        // PROD run type.
        assertEquals(BelugaConfig.RunType.PROD, BelugaTestSupport.get(BelugaConfig.class).getRunType());
        StartScreenActivity activity = launch();
        // A non-null service stub shows that the bind to BelugaService went through.
        assertNotNull(BelugaTestSupport.app().getBelugaServiceStub());
        assertFalse(activity.isFinishing());
        assertEquals("Join now", ((TextView) activity.findViewById(R.id.join_now_button)).getText().toString());
        // Without a saved login, the start screen stays open and starts nothing by itself.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void joinNowSignsUpAndOpensHome() {
        StartScreenActivity start = launch();
        start.findViewById(R.id.join_now_button).performClick();
        SignupActivity signup = next(start, SignupActivity.class);
        type(signup, R.id.signup_first_name, "Sam");
        type(signup, R.id.signup_last_name, "Signer");
        type(signup, R.id.signup_email, BelugaTestSupport.uniqueEmail());
        // A phone number with no digits is rejected by a dialog before any request is made.
        type(signup, R.id.signup_phone, " - ");
        type(signup, R.id.signup_password, PASSWORD);
        signup.findViewById(R.id.signup_button).performClick();
        assertTrue(dialogMessage().startsWith("Please enter a valid mobile phone number"));

        type(signup, R.id.signup_phone, BelugaTestSupport.uniquePhone());
        // "five5" has five characters, one short of the six required. The screen must stay open
        // after the error.
        type(signup, R.id.signup_password, "five5");
        signup.findViewById(R.id.signup_button).performClick();
        assertEquals("Password must be at least six characters long.", dialogMessage());
        assertFalse(signup.isFinishing());

        type(signup, R.id.signup_password, PASSWORD);
        signup.findViewById(R.id.signup_button).performClick();
        // returnResult waits up to 30 s for sign-up to finish after its request. Only then does
        // the start screen start home.
        returnResult(start, signup);
        next(start, HomeActivity.class);
    }

    @Test
    public void loginOpensHomeAndWrongPasswordShowsError() {
        String email = BelugaTestSupport.signUp("Lou", "Login");
        BelugaTestSupport.succeed("logout", null);
        StartScreenActivity start = launch();
        start.findViewById(R.id.login_button).performClick();
        LoginActivity login = next(start, LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, "wrong-password");
        login.findViewById(R.id.login).performClick();
        // A wrong password fails on the server, and that answer arrives later, so the test polls
        // for the dialog text.
        BelugaTestSupport.idleUntil(() -> dialogMessage().equals("Login failed."), 30000);
        assertFalse(login.isFinishing());

        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.login).performClick();
        returnResult(start, login);
        next(start, HomeActivity.class);
    }

    @Test
    public void facebookLoginSignsUpNewProfileThenLogsIn() {
        String email = BelugaTestSupport.uniqueEmail();
        // The test token carries a first name, a last name and the new email, which the sign-up
        // screen must show prefilled.
        Facebook.setTestAccessToken("fb:Fay:Book:" + email, 0);
        StartScreenActivity start = launch();
        start.findViewById(R.id.facebook_login_button).performClick();
        // The Facebook flow starts the next screen only after a request completes.
        // peekNextStartedActivity waits without taking the intent, so next can still consume it.
        BelugaTestSupport.idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null, 30000);
        SignupActivity signup = next(start, SignupActivity.class);
        assertEquals("Fay", ((TextView) signup.findViewById(R.id.signup_first_name)).getText().toString());
        assertEquals("Book", ((TextView) signup.findViewById(R.id.signup_last_name)).getText().toString());
        assertEquals(email, ((TextView) signup.findViewById(R.id.signup_email)).getText().toString());
        type(signup, R.id.signup_phone, BelugaTestSupport.uniquePhone());
        type(signup, R.id.signup_password, PASSWORD);
        signup.findViewById(R.id.signup_button).performClick();
        returnResult(start, signup);
        // Home is only checked, not shown: a shown Home would answer its own requests' 401 after the
        // logout by starting silent login, which the next screen's check would see.
        started(start, HomeActivity.class);

        // With the same token and an existing account, the second Facebook login skips sign-up and
        // goes straight home. It also keeps Facebook credentials saved.
        BelugaTestSupport.succeed("logout", null);
        StartScreenActivity again = launch();
        again.findViewById(R.id.facebook_login_button).performClick();
        BelugaTestSupport.idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null, 30000);
        next(again, HomeActivity.class);
        assertTrue(BelugaTestSupport.get(AuthPrefsUtil.class).hasFacebookCredentials());
    }
}
