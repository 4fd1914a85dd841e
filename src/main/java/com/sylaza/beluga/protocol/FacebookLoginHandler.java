/*
 * Signs a user in with a Facebook token, plugged into BaseLoginHandler through its overridden
 * hooks: the request type "fblogin", the endpoint from BelugaConfig, and one form field carrying
 * the token. When the backend reply has "fbid" but no "_id", the account does not exist yet. In
 * that case no user is returned: it throws FacebookLoginNeedMoreInfoException with the profile
 * fields from the reply plus the token. Every other reply goes to the base class. Both
 * params-taking methods expect a UserCredentials and throw ClassCastException otherwise.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.auth.FacebookCredentials;
import com.sylaza.beluga.auth.UserCredentials;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.common.JSONUtil;
import com.sylaza.beluga.server.FacebookLoginProfileInfo;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FacebookLoginHandler extends BaseLoginHandler {
    @SuppressWarnings("unused")
    private static final String TAG = "FacebookLoginHandler";    

    /**
     * Source of the Facebook login endpoint, read afresh on every getUri call.
     */
    private final BelugaConfig config;
    
    @Inject
    public FacebookLoginHandler(BelugaHttpRequestProcessor httpRequestProcessor,
            BelugaConfig config, AuthenticationManager authenticationManager) {
        super(httpRequestProcessor, authenticationManager);
        this.config = config;
    }

    @Override
    protected String getRequestType() {
        return "fblogin";
    }

    @Override
    protected Uri getUri() {
        return config.getFacebookLoginUri().build();
    }

    @Override
    protected List<NameValuePair> getNameValuePairs(Object params) {
        UserCredentials credentials = (UserCredentials) params;
        FacebookCredentials fbCredentials = credentials.getFacebookCredentials();

        // Sized for the single pair added below; the token travels under the key "fbat".
        List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(1);

        nameValuePairs.add(new BasicNameValuePair("fbat", fbCredentials.getToken()));
        return nameValuePairs;
    }

    @Override
    protected UserWithJson handleJsonResult(Object params, JSONObject resultJson)
            throws Exception {
        // A reply with "_id" counts as an existing account even if "fbid" is also present; a reply
        // with neither key also falls through to the base class.
        if (!resultJson.has("_id") && resultJson.has("fbid")) {
            // User doesn't exist in the backend yet, we need to have the user register.
            UserCredentials credentials = (UserCredentials) params;
            FacebookCredentials fbCredentials = credentials.getFacebookCredentials();           

            // Pass back the information we received from Facebook.
            FacebookLoginProfileInfo info = new FacebookLoginProfileInfo(
                    JSONUtil.getStringNoLeak(resultJson.getString("first")),
                    JSONUtil.getStringNoLeak(resultJson.getString("last")),
                    JSONUtil.getStringNoLeak(resultJson.getString("email")),
                    JSONUtil.getStringNoLeak(resultJson.getString("fbid")), 
                    JSONUtil.getStringNoLeak(fbCredentials.getToken()));
                
            // Reached only if first, last, email and fbid were all present, since org.json
            // getString throws JSONException for a missing key; the catcher gets the profile
            // through the exception's parcelable.
            throw new FacebookLoginNeedMoreInfoException(info);
        }
        return super.handleJsonResult(params, resultJson);
    }
}
