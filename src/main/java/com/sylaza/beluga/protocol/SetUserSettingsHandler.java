/*
 * Sends per-pod alert settings to the server in a single form field. run builds a POST to the
 * configured URI whose only parameter, batch, is a JSON array built from the disabled-alerts map.
 * It executes the request with a BasicResponseHandler and discards the reply body, so the call
 * returns nothing.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.server.SetUserSettingsParams;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Handles a request that sets the user's notification settings. */
class SetUserSettingsHandler {
    private static final String TAG = "SetUserSettingsHandler";

    private final BelugaConfig config;
    private final BelugaHttpRequestProcessor httpRequestProcessor;

    @Inject
    SetUserSettingsHandler(
            BelugaConfig config,
            BelugaHttpRequestProcessor httpRequestProcessor) {
        this.config = config;
        this.httpRequestProcessor = httpRequestProcessor;
    }

    void run(SetUserSettingsParams params) throws Exception {
        // Make request.
        HttpPost httpPost = new HttpPost(config.getSetUserSettingsUri().build().toString());
        List<NameValuePair> nameValuePairs = createParameterList(params);
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        // BasicResponseHandler throws HttpResponseException for status codes of 300 and above, so
        // a rejected request surfaces as an exception from run.
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        httpRequestProcessor.execute(
                "setUserSettings",
                httpPost,
                responseHandler);
    }

    private List<NameValuePair> createParameterList(SetUserSettingsParams params)
            throws JSONException {
        List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(1);

        JSONArray jsonArray = new JSONArray();
        // One object is built per map entry, in the map's iteration order. For example, {'p1':
        // true} gives batch=[{"podid":"p1","noalert":true}], and an empty map still sends
        // batch=[]. Each value is unboxed with booleanValue(), so it must not be null.
        for (Map.Entry<String, Boolean> entry : params.getDisabledAlertsMap().entrySet()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("podid", entry.getKey());
            jsonObject.put("noalert", entry.getValue().booleanValue());
            jsonArray.put(jsonObject);
        }
        nameValuePairs.add(new BasicNameValuePair("batch", jsonArray.toString()));

        return nameValuePairs;
    }
}
