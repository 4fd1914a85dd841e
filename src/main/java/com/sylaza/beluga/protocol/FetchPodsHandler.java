/*
 * Fetches the pod list from the getPods endpoint, either in full or, given a since value,
 * incrementally. handle tags the request with the device id and the registration id of whichever
 * push type PushManager reports. After the reply it tells PushManager if the server names the sent
 * C2DM id as bad. parseResponse builds a summary with JSON per pod, gathers the members of all
 * pods into one user list and reads optional deleted pod ids. These come back with the incremental
 * flag, the server timestamp header and local time in microseconds.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryDeserializer;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.push.PushManager;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class FetchPodsHandler {
    @SuppressWarnings("unused")
    private static final String TAG = "FetchPodsHandler";
    
    private final BelugaConfig config;
    private final BelugaHttpRequestProcessor httpRequestProcessor;
    private final PushManager pushManager;
    private final PodSummaryDeserializer podSummaryDeserializer;
    
    @Inject
    FetchPodsHandler(BelugaConfig config,
                            BelugaHttpRequestProcessor httpRequestProcessor,
                            PushManager pushManager,
                            PodSummaryDeserializer podSummaryDeserializer) {
        this.config = config;
        this.httpRequestProcessor = httpRequestProcessor;
        this.pushManager = pushManager;
        this.podSummaryDeserializer = podSummaryDeserializer;
    }
        
    FetchPodsResult handle(FetchPodsParams fetchPodsParams)
        throws Exception {
        Uri.Builder uriBuilder = config.getGetPodsUri();
        
        boolean isIncremental;
        // -1 means no since value: no "since" parameter is sent and the result is marked
        // non-incremental; any other value, e.g. 1234, is sent as since=1234 and marks it
        // incremental.
        if (fetchPodsParams.getSinceParam() != -1L) {
            uriBuilder.appendQueryParameter("since", Long.toString(fetchPodsParams.getSinceParam()));
            isIncremental = true;
        } else {
            isIncremental = false;
        }
        
        HttpGet httpGet = new HttpGet(uriBuilder.build().toString());
        
        // If we have a device ID then we add the unique ID.
        if (pushManager.getUniqueIdForDevice() != null) {
            // getUniqueIdForDevice is called twice here; the header is set only when it returns
            // non-null.
            httpGet.setHeader("X-Android-Id", pushManager.getUniqueIdForDevice());
        }
        
        // Add the registration ID of the active push type, if any.
        String c2dmRegId = null;
        String mqttRegId = null;
        // At most one registration header is sent: X-Reg-Id for C2DM, X-Mqtt for MQTT, and none
        // for other push types or when the id is null.
        switch(pushManager.getPushType()) {
            case C2DM:
                c2dmRegId = pushManager.getC2dmRegistrationId();
                if (c2dmRegId != null) {
                    httpGet.setHeader("X-Reg-Id", c2dmRegId);
                }                
                break;
            
            case MQTT:
                mqttRegId = pushManager.getMqttRegistrationId();
                if (mqttRegId != null) {
                    httpGet.setHeader("X-Mqtt", mqttRegId);
                }
                break;

            default:
                break;
        }
        
        CustomResponseHandler responseHandler = new CustomResponseHandler();
        String response = httpRequestProcessor.execute("getPods", httpGet, responseHandler);
        // Read after execute, so the bad-id headers and the timestamp both come from this reply.
        HttpResponse httpResponse = responseHandler.getResponse();
        
        // The bad-id check runs only when a C2DM id was actually sent; every X-Bad-Reg-Id header
        // equal to it triggers a notification, so a repeated header notifies more than once.
        if (c2dmRegId != null) {
        	Header[] badHeaders = httpResponse.getHeaders("X-Bad-Reg-Id");
        	for(Header badHeader : badHeaders) {
        		if (Objects.equal(c2dmRegId, badHeader.getValue())) {
        			// notify the pushmanager the ID we registered is bad.
        			pushManager.notifyBadC2dmRegistrationId();
        		}
        	}
        }
        
        return parseResponse(httpResponse, response, isIncremental);
    }

    private FetchPodsResult parseResponse(HttpResponse httpResponse, String response,
                                          boolean isIncremental)
        throws JSONException, BackendException {
        JSONTokener tokener = new JSONTokener(response);
        JSONObject resultJson = new JSONObject(tokener);
        ImmutableList.Builder<PodSummaryWithJson> podSummariesWithJsonBuilder =
            ImmutableList.builder();
        // One map is shared by every pod in the loop below; the final user list follows HashMap
        // iteration order, not pod order.
        Map<String /* id */, User /* user */> usersMap = Maps.newHashMap();

        JSONObject jsonResult = resultJson.getJSONObject("result");
        // Now parse pods.
        JSONArray jsonPods = jsonResult.getJSONArray("pods");
        
        UserDeserializer userDeserializer = new UserDeserializer();
        
        // Every pod needs a "members" array; one missing makes getJSONArray throw JSONException
        // and fails the whole parse.
        for(int i = 0; i < jsonPods.length(); ++i) {
            JSONObject podJson = jsonPods.getJSONObject(i);

            PodSummary podSummary = podSummaryDeserializer.deserialize(podJson);
            podSummariesWithJsonBuilder.add(
                    new PodSummaryWithJson(podSummary, podJson.toString()));
            
            JSONArray jsonUsers = podJson.getJSONArray("members");
            userDeserializer.deserializeArrayIntoMap(jsonUsers, usersMap);
        }
        
        // copyOf takes a snapshot of the map's values, so the list no longer depends on usersMap.
        ImmutableList<User> users = ImmutableList.copyOf(usersMap.values());
        ImmutableList<UserWithJson> usersWithJson = userDeserializer.serializeUsers(users);
        
        long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);
        
        ImmutableList<String> deletedPodIds;
        // "deleted" is optional: absent or empty both give an empty list; otherwise its strings
        // keep their array order.
        if (jsonResult.has("deleted")) {
            JSONArray jsonDeletedPodIds = jsonResult.getJSONArray("deleted");
            if (jsonDeletedPodIds.length() > 0) {
                ImmutableList.Builder<String> deletedPodIdsBuilder = ImmutableList.builder();
                for (int i = 0; i < jsonDeletedPodIds.length(); ++i) {
                    deletedPodIdsBuilder.add(jsonDeletedPodIds.getString(i));
                }
                deletedPodIds = deletedPodIdsBuilder.build();
            } else {
                deletedPodIds = ImmutableList.of();
            }
        } else {
            deletedPodIds = ImmutableList.of();
        }
        
        // Summaries are wrapped from the with-JSON list alone, while users below are given both
        // lists.
        ItemWithJsonList<PodSummaryWithJson, PodSummary> podSummaryList =
                ItemWithJsonList.forItemsWithJson(podSummariesWithJsonBuilder.build());
        ItemWithJsonList<UserWithJson, User> userList =
            ItemWithJsonList.forBoth(usersWithJson, users);

        return new FetchPodsResult(
                DataFreshnessResult.FROM_SERVER, podSummaryList, userList, deletedPodIds,
                isIncremental, serverTimestamp, System.currentTimeMillis() * 1000);
    }
}
