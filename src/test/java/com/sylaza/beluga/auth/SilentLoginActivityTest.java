/*
 * Checks the three ways out of SilentLoginActivity. A saved cookie goes straight home. Saved
 * credentials without a cookie log in again over the network. With neither, the user is sent to
 * the start screen carrying the screen they asked for, which is opened again after a manual login.
 */
package com.sylaza.beluga.auth;

import static com.sylaza.beluga.auth.AuthScreens.next;
import static com.sylaza.beluga.auth.AuthScreens.returnResult;
import static com.sylaza.beluga.auth.AuthScreens.started;
import static com.sylaza.beluga.auth.AuthScreens.type;
import static com.sylaza.beluga.testing.BelugaTestSupport.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sylaza.beluga.R;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.testing.BelugaTestSupport;

import org.apache.http.client.CookieStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SilentLoginActivityTest {
    @Test
    public void savedCookieGoesStraightHome() {
        BelugaTestSupport.signUp("Sid", "Saved");
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // With a cookie, both the start screen and silent login finish during setup, so each one
        // is followed with next.
        assertTrue(start.isFinishing());
        SilentLoginActivity silent = next(start, SilentLoginActivity.class);
        assertTrue(silent.isFinishing());
        next(silent, HomeActivity.class);
    }

    @Test
    public void savedCredentialsLogInAgain() {
        BelugaTestSupport.signUp("Cid", "Creds");
        // Clearing the cookie store leaves only the saved credentials, so silent login must make a
        // request. It finishes only after that request, hence the wait.
        BelugaTestSupport.get(CookieStore.class).clear();
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        SilentLoginActivity silent = next(start, SilentLoginActivity.class);
        BelugaTestSupport.idleUntil(silent::isFinishing, 30000);
        next(silent, HomeActivity.class);
        assertTrue(BelugaTestSupport.get(AuthenticationManager.class).hasRequiredAuth());
    }

    @Test
    public void screenNeedingLoginComesBackAfterLogin() {
        String email = BelugaTestSupport.signUp("Ret", "Urn");
        // After the logout, a HomeActivity opened on the pods URI finishes at once and starts
        // silent login instead.
        BelugaTestSupport.succeed("logout", null);
        Intent pods = new Intent(Intent.ACTION_VIEW, Uri.parse("content://sylaza.com/pods"))
                .setClass(BelugaTestSupport.app(), HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, pods).setup().get();
        assertTrue(home.isFinishing());
        Intent silentIntent = started(home, SilentLoginActivity.class);
        // The requested intent travels in the "return_intent" extra. Only its data URI is
        // compared.
        assertEquals(pods.getData(), ((Intent) silentIntent.getParcelableExtra("return_intent")).getData());
        SilentLoginActivity silent = Robolectric.buildActivity(SilentLoginActivity.class, silentIntent).setup().get();
        StartScreenActivity start = next(silent, StartScreenActivity.class);
        start.findViewById(R.id.login_button).performClick();
        LoginActivity login = next(start, LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.login).performClick();
        // LoginActivity was started for a result. Once its result is handed back, the start screen
        // starts HomeActivity with the data of the saved return intent.
        returnResult(start, login);
        Intent back = started(start, HomeActivity.class);
        assertEquals(pods.getData(), back.getData());
    }
}
