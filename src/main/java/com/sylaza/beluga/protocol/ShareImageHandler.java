/*
 * Requests share links for the image of one pod update. handle posts the pod id and the update's
 * timestamp as a UTF-8 form and runs it through the request processor. parseResponse then reads
 * the 'img' and 'page' strings from the reply's 'result' object into a ShareImageResult.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.common.JSONUtil;
import com.sylaza.beluga.server.ShareImageParams;
import com.sylaza.beluga.server.ShareImageResult;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Makes a request to share the image of a pod update, returning the image and landing page links. */
public class ShareImageHandler {
    private final BelugaConfig config;
    private final BelugaHttpRequestProcessor httpRequestProcessor;

    @Inject
    public ShareImageHandler(
            BelugaConfig config,
            BelugaHttpRequestProcessor httpRequestProcessor) {
        this.config = config;
        this.httpRequestProcessor = httpRequestProcessor;
    }

    ShareImageResult handle(ShareImageParams shareImageParams) throws Exception {
        HttpPost httpPost = new HttpPost(config.getShareImageUri().build().toString());
        List<NameValuePair> nameValuePairs = createParameterList(shareImageParams);
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

        CustomResponseHandler responseHandler = new CustomResponseHandler();
        String response = httpRequestProcessor.execute(
                "shareImage",
                httpPost,
                responseHandler);
        HttpResponse httpResponse = responseHandler.getResponse();
        return parseResponse(httpResponse, response);
    }

    private ShareImageResult parseResponse(HttpResponse httpResponse, String response)
            throws JSONException, BackendException {
        // The reply must hold a 'result' object with both links; getJSONObject and getString throw
        // JSONException when a key is missing.
        JSONObject podJson = new JSONObject(new JSONTokener(response)).getJSONObject("result");

        // Each link value is passed through JSONUtil.getStringNoLeak before it is stored in the
        // result.
        String hrefImg = JSONUtil.getStringNoLeak(podJson.getString("img"));
        String hrefLandingPage = JSONUtil.getStringNoLeak(podJson.getString("page"));

        return new ShareImageResult(hrefImg, hrefLandingPage);
    }

    private List<NameValuePair> createParameterList(ShareImageParams shareImageParams)
            throws JSONException {
        List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(10);
        // The update is identified by its pod id plus its timestamp, sent as a decimal string,
        // e.g. 1234 becomes ts=1234.
        nameValuePairs.add(new BasicNameValuePair("podid", shareImageParams.getPodId()));
        nameValuePairs.add(new BasicNameValuePair("ts",
                Long.toString(shareImageParams.getUpdateTimestamp())));

        return nameValuePairs;
    }
}
