/*
 * Downloads contacts from the getContacts endpoint and turns them into users with JSON text.
 * handle sends a GET with no query parameters through BelugaHttpRequestProcessor. parseResponse
 * expects "result" to be a JSON array of user objects: it deserializes them, serializes them back
 * to JSON, and returns them with the server timestamp header and local time in microseconds.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.GetOrSetBelugaContactsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetContactsHandler {
    private static final String TAG = "GetContactsHandler";
    
    private final BelugaConfig config;
    private final BelugaHttpRequestProcessor httpRequestProcessor;
    
    @Inject
    public GetContactsHandler(BelugaConfig config,
    		BelugaHttpRequestProcessor httpRequestProcessor) {
        this.config = config;
        this.httpRequestProcessor = httpRequestProcessor;
    }
    
    GetOrSetBelugaContactsResult handle() throws Exception {
        HttpGet httpGet = new HttpGet(config.getGetContactsUri().build().toString());

        CustomResponseHandler responseHandler = new CustomResponseHandler();
        String response = httpRequestProcessor.execute("getContacts", httpGet, responseHandler);
        // Read after execute, so the timestamp header comes from this same reply.
        HttpResponse httpResponse = responseHandler.getResponse();

        return parseResponse(httpResponse, response);
    }

    private GetOrSetBelugaContactsResult parseResponse(HttpResponse httpResponse, String response)
            throws JSONException, BackendException {
        JSONTokener jsonTokener = new JSONTokener(response);
        // Unlike the pod handlers, "result" here is the array itself, not an object; anything else
        // there makes getJSONArray throw JSONException.
        JSONArray jsonContacts = new JSONObject(jsonTokener).getJSONArray("result");

        long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);

        UserDeserializer userDeserializer = new UserDeserializer();
        ImmutableList<User> users = userDeserializer.deserializeArray(jsonContacts);
        // The JSON text is produced by serializing the parsed User objects, not taken from the
        // server's own text.
        ImmutableList<UserWithJson> usersWithJson = userDeserializer.serializeUsers(users);
        // Only the with-JSON list is handed over, although the plain users list is available here.
        ItemWithJsonList<UserWithJson, User> usersList =
                ItemWithJsonList.forItemsWithJson(usersWithJson);
        return new GetOrSetBelugaContactsResult(DataFreshnessResult.FROM_SERVER, usersList,
        		serverTimestamp, System.currentTimeMillis() * 1000);
    }
}
