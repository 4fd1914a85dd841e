/*
 * Uploads one outgoing pod update and turns the server's JSON reply into a SendUpdateResult.
 * handle builds a POST to the configured send-update URI and fills its parameters through
 * createParameterList. SendUpdateProtocolHelper then picks a form body or a multipart body,
 * depending on whether the update has an image URI. The request runs through the request processor
 * with a CustomResponseHandler. That handler's HttpResponse is read afterwards, so parseResponse
 * gets the server timestamp header along with the body string.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.sylaza.beluga.server.SendUpdateResult;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Makes a request to upload a new pod update, attaching an image to the request if the update has one.
 */
class SendUpdateHandler {
    @SuppressWarnings("unused")
    private static final String TAG = "SendUpdateHandler";

    private final BelugaConfig config;
    private final BelugaHttpRequestProcessor httpRequestProcessor;
    private final PodUpdateDeserializer podUpdateDeserializer;
    private final SendUpdateProtocolHelper sendUpdateProtocolHelper;

    @Inject
    SendUpdateHandler(
            BelugaConfig config,
            BelugaHttpRequestProcessor httpRequestProcessor,
            PodUpdateDeserializer podUpdateDeserializer,
            SendUpdateProtocolHelper sendUpdateProtocolHelper) {
        this.config = config;
        this.httpRequestProcessor = httpRequestProcessor;
        this.podUpdateDeserializer = podUpdateDeserializer;
        this.sendUpdateProtocolHelper = sendUpdateProtocolHelper;
    }

    SendUpdateResult handle(OutgoingUpdate outgoingUpdate) throws Exception {
        HttpPost httpPost = new HttpPost(config.getSendUpdateUri().build().toString());
        List<NameValuePair> nameValuePairs = createParameterList(outgoingUpdate);
        // The image URI may be null, in which case the helper sends a URL-encoded form instead of
        // a multipart body.
        sendUpdateProtocolHelper.setPostParameters(httpPost, nameValuePairs, outgoingUpdate.getImageUri());
        CustomResponseHandler responseHandler = new CustomResponseHandler();
        String response = httpRequestProcessor.execute(
                "sendUpdate",
                httpPost,
                responseHandler);
        // The response handler is queried only after execute returns, so the HttpResponse it
        // captured can be passed on with the body string.
        HttpResponse httpResponse = responseHandler.getResponse();
        return parseResponse(httpResponse, outgoingUpdate, response);
    }

    private SendUpdateResult parseResponse(
            HttpResponse httpResponse, OutgoingUpdate outgoingUpdate, String response)
            throws JSONException, BackendException {
        // The update must sit under a 'result' object; getJSONObject throws JSONException if the
        // key is missing or is not an object.
        JSONObject podJson = new JSONObject(new JSONTokener(response)).getJSONObject("result");

        PodUpdate podUpdate = podUpdateDeserializer.deserialize(
                outgoingUpdate.getPodId(),
                podJson);
        // The raw JSON text is kept beside the deserialized update so both travel together in the
        // result.
        PodUpdateWithJson podUpdateWithJson = new PodUpdateWithJson(
                podUpdate,
                podJson.toString());
        long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);
        // The last argument is the local clock converted from milliseconds to microseconds, e.g.
        // 1234 ms becomes 1234000.
        return new SendUpdateResult(
                DataFreshnessResult.FROM_SERVER,
                podUpdateWithJson,
                serverTimestamp,
                System.currentTimeMillis() * 1000);
    }

    private List<NameValuePair> createParameterList(OutgoingUpdate outgoingUpdate) throws JSONException {
        List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(10);
        nameValuePairs.add(new BasicNameValuePair("podid", outgoingUpdate.getPodId()));

        // The helper appends the text, poll and location fields after podid; the null prefix is
        // normalised by the helper before any name is built.
        sendUpdateProtocolHelper.addOutgoingUpdateParameters(
                outgoingUpdate,
                nameValuePairs,
                null);

        return nameValuePairs;
    }
}
