/*
 * Loads one pod from the getPod endpoint, with a page of its updates and its members. handle
 * builds the GET and optionally reports a last-read index. parseResponse deserializes the reply's
 * "result" object into a PodSummary, its updates and its users, and wraps each with JSON text. The
 * summary's stored JSON is rewritten to keep a single update, while the full update list is
 * returned separately. Everything comes back in a FetchPodResult with the server timestamp header
 * and local time in microseconds.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryDeserializer;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateDeserializer;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.FetchPodParams;
import com.sylaza.beluga.server.FetchPodResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class FetchPodHandler {
    @SuppressWarnings("unused")
    private static final String TAG = "FetchPodHandler";
    
    private final BelugaConfig config;
    private final BelugaHttpRequestProcessor httpRequestProcessor;
    private final PodSummaryDeserializer podSummaryDeserializer;
    private final PodUpdateDeserializer podUpdateDeserializer;
    
    @Inject
    FetchPodHandler(BelugaConfig config,
                           BelugaHttpRequestProcessor httpRequestProcessor,
                           PodSummaryDeserializer podSummaryDeserializer,
                           PodUpdateDeserializer podUpdateDeserializer) {
        this.config = config;
        this.httpRequestProcessor = httpRequestProcessor;
        this.podSummaryDeserializer = podSummaryDeserializer;
        this.podUpdateDeserializer = podUpdateDeserializer;
    }
        
    FetchPodResult handle(FetchPodParams params)
        throws Exception {
	Uri uri = Uri.parse(config.getGetPodUri().toString());
	Uri.Builder uriBuilder = uri.buildUpon();
	uriBuilder.appendQueryParameter("podid", params.getPodId());
	uriBuilder.appendQueryParameter("n", Integer.toString(params.getNumToFetch()));
	// The last-read index is sent only when the flag is set; otherwise the query carries just
	// podid and n.
	if (params.getUpdateLastRead()) {
	    uriBuilder.appendQueryParameter("lastread", Integer.toString(params.getUpdateLastReadIndex()));
	}
	
	HttpGet httpGet = new HttpGet(uriBuilder.build().toString());
	CustomResponseHandler responseHandler = new CustomResponseHandler();
	String response = httpRequestProcessor.execute("getPod", httpGet, responseHandler);
	// Read after execute, so the timestamp header comes from this same reply.
	HttpResponse httpResponse = responseHandler.getResponse();
        
        return parseResponse(httpResponse, response);
    }

    private FetchPodResult parseResponse(HttpResponse httpResponse, String response)
        throws JSONException, BackendException {
        JSONTokener tokener = new JSONTokener(response);
        JSONObject resultJson = new JSONObject(tokener);
        JSONObject podJson = resultJson.getJSONObject("result");

        // Deserialized before "updates" is trimmed below, so the PodSummary object is built from
        // the full array while its stored JSON text is not.
        PodSummary podSummary = podSummaryDeserializer.deserialize(podJson);
        
        // getJSONArray throws JSONException if "updates" is missing, so by the time of the remove
        // below the key always holds an array.
        ImmutableList<PodUpdate> podUpdates =
            podUpdateDeserializer.deserializeArray(podSummary.getId(),
                                                   podJson.getJSONArray("updates"));

        // We put only the latest update on the PodSummary.
        JSONArray updatesJsonArray = (JSONArray) podJson.remove("updates");
        // Keeps element 0 only: with five updates, the summary JSON holds one and
        // podUpdatesWithJson holds all five; with none, the summary JSON has no "updates" key at
        // all.
        if (updatesJsonArray.length() > 0) {
            JSONArray updatesJsonArrayWithOnlyLastEntry = new JSONArray();
            updatesJsonArrayWithOnlyLastEntry.put(updatesJsonArray.get(0));
            podJson.put("updates", updatesJsonArrayWithOnlyLastEntry);
        }
        
        ImmutableList.Builder<PodUpdateWithJson> podUpdatesWithJson = ImmutableList.builder();
        
        // Pairs array entries with deserialized updates by index, relying on the deserializer
        // keeping one entry per element in the same order.
        for (int i = 0; i < updatesJsonArray.length(); i++) {
            JSONObject jsonUpdateObject = updatesJsonArray.getJSONObject(i);
            podUpdatesWithJson.add(
                    new PodUpdateWithJson(podUpdates.get(i),
                            jsonUpdateObject.toString()));            
        }
        
        long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);
        
        // Serialized after the trimming above, so this text holds the one-entry "updates" array
        // rather than the full one.
        PodSummaryWithJson podSummaryWithJson = new PodSummaryWithJson(podSummary, podJson.toString());
        
        UserDeserializer userDeserializer = new UserDeserializer();
        // "members" must be present or getJSONArray throws; only "updates" was removed from
        // podJson, so the members are still there.
        ImmutableList<User> users =
            userDeserializer.deserializeArray(podJson.getJSONArray("members"));
        ImmutableList<UserWithJson> usersWithJson = userDeserializer.serializeUsers(users);
        ItemWithJsonList<UserWithJson, User> userList = ItemWithJsonList.forBoth(usersWithJson,
                users);
        
        ItemWithJsonList<PodUpdateWithJson, PodUpdate> podUpdateList
            = ItemWithJsonList.forBoth(podUpdatesWithJson.build(), podUpdates);
        
        return new FetchPodResult(
                DataFreshnessResult.FROM_SERVER, podSummaryWithJson,
                podUpdateList, userList, serverTimestamp, System.currentTimeMillis() * 1000);
    }
}
