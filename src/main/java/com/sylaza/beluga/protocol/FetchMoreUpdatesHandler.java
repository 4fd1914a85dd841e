/*
 * Pages further updates of one pod from the getPod endpoint. handle builds a GET with the pod id,
 * start index and count plus "nousers", and runs it through BelugaHttpRequestProcessor.
 * parseResponse then turns the "updates" array of the reply's "result" object into PodUpdate
 * objects, each paired with that update's raw JSON text. The result also carries the server
 * timestamp header and the local time in microseconds.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.FetchMoreUpdatesParams;
import com.sylaza.beluga.server.FetchMoreUpdatesResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class FetchMoreUpdatesHandler {
    @SuppressWarnings("unused")
    private static final String TAG = "FetchMoreUpdatesHandler";
    
    private final BelugaConfig config;
    private final BelugaHttpRequestProcessor httpRequestProcessor;
    private final PodUpdateDeserializer podUpdateDeserializer;
    
    @Inject
    FetchMoreUpdatesHandler(BelugaConfig config,
                                   BelugaHttpRequestProcessor httpRequestProcessor,
                                   PodUpdateDeserializer podUpdateDeserializer) {
        this.config = config;
        this.httpRequestProcessor = httpRequestProcessor;
        this.podUpdateDeserializer = podUpdateDeserializer;
    }
        
    FetchMoreUpdatesResult handle(FetchMoreUpdatesParams params)
        throws Exception {
        
        // Use getPod so we can fetch updates.
        Uri uri = Uri.parse(config.getGetPodUri().toString());
        
        // Parsing the config value's string and building upon it gives a fresh builder, so the
        // parameters below are never appended to the object config handed out.
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.appendQueryParameter("podid", params.getPodId());
        uriBuilder.appendQueryParameter("nousers", "1");
        // start and n come straight from params; for example start 20 and n 10 add start=20&n=10
        // to the query.
        uriBuilder.appendQueryParameter("start", Integer.toString(params.getStartIndex()));
        uriBuilder.appendQueryParameter("n", Integer.toString(params.getNumToFetch()));
        
        HttpGet httpGet = new HttpGet(uriBuilder.build().toString());
        CustomResponseHandler responseHandler = new CustomResponseHandler();
        String response = httpRequestProcessor.execute("getPod", httpGet, responseHandler);
        // Read after execute, so the headers belong to this same exchange; parseResponse needs
        // them for the server timestamp.
        HttpResponse httpResponse = responseHandler.getResponse();
        
        return parseResponse(params, httpResponse, response);
    }

    private FetchMoreUpdatesResult parseResponse(FetchMoreUpdatesParams params,
                                                 HttpResponse httpResponse, String response)
        throws BackendException, JSONException {
        JSONTokener tokener = new JSONTokener(response);
        JSONObject resultJson = new JSONObject(tokener);
        JSONObject podJson = resultJson.getJSONObject("result");
        
        ImmutableList<PodUpdate> updates = podUpdateDeserializer.deserializeArray(
                params.getPodId(), podJson.getJSONArray("updates"));
        ImmutableList.Builder<PodUpdateWithJson> updatesWithJson = ImmutableList.builder();
        JSONArray updatesJsonArray = podJson.getJSONArray("updates");
        
        // Pairs by index, so the deserializer must return exactly one update per array element, in
        // array order; a shorter list makes updates.get(i) throw IndexOutOfBoundsException.
        for (int i = 0; i < updatesJsonArray.length(); i++) {
            PodUpdate update = updates.get(i);
            JSONObject jsonUpdateObject = updatesJsonArray.getJSONObject(i);
            updatesWithJson.add(new PodUpdateWithJson(update, jsonUpdateObject.toString()));            
        }

        long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);
        // System.currentTimeMillis() * 1000 is local time in microseconds, e.g. 1,500 ms becomes
        // 1,500,000.
        return new FetchMoreUpdatesResult(DataFreshnessResult.FROM_SERVER,
                                          ItemWithJsonList.forBoth(updatesWithJson.build(), updates),
                                          serverTimestamp, System.currentTimeMillis() * 1000);
    }
}
