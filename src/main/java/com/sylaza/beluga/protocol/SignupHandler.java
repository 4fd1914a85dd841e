/*
 * Creates a new account through the shared BaseLoginHandler flow. The overrides supply the
 * 'createUser' request type, the configured signup URI and the form fields. getNameValuePairs
 * receives an untyped params object and casts it to SignupParams, so it must be given one. The
 * credentials' identifier is sent as email, along with the password, names and phone number.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.auth.BelugaCredentials;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.server.SignupParams;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Allows a new user to be created.
 */
class SignupHandler extends BaseLoginHandler {
    private static final String TAG = "SignupHandler";

    private final BelugaConfig config;

    @Inject
    SignupHandler(
            BelugaHttpRequestProcessor httpRequestProcessor,
            BelugaConfig config,
            AuthenticationManager authenticationManager) {
        super(httpRequestProcessor, authenticationManager);

        this.config = config;
    }

    @Override
    protected String getRequestType() {
        return "createUser";
    }

    @Override
    protected Uri getUri() {
        return config.getSignupUri().build();
    }

    @Override
    protected List<NameValuePair> getNameValuePairs(Object params) {
        // Passing any other kind of object here fails with a ClassCastException.
        SignupParams signupParams = (SignupParams) params;
        BelugaCredentials credentials = signupParams.getCredentials();

        List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(8);
        nameValuePairs.add(new BasicNameValuePair("email", credentials.getIdentifier()));
        nameValuePairs.add(new BasicNameValuePair("password", credentials.getPassword()));
        nameValuePairs.add(new BasicNameValuePair("first", signupParams.getFirstName()));
        nameValuePairs.add(new BasicNameValuePair("last", signupParams.getLastName()));
        nameValuePairs.add(new BasicNameValuePair("phone", signupParams.getPhoneNumber()));
        // fbat is the only conditional field: it is added only when non-null, while the other
        // values are added as they are.
        if (signupParams.getFbatToken() != null) {
            nameValuePairs.add(new BasicNameValuePair("fbat",
                    signupParams.getFbatToken()));
        }
        // Both flags are fixed to '1' on every signup request.
        nameValuePairs.add(new BasicNameValuePair("sendmail", "1"));
        nameValuePairs.add(new BasicNameValuePair("autologin", "1"));

        return nameValuePairs;
    }
}
