/*
 * Uploads hashed contact identifiers and returns the users the server sends back. handle first
 * groups the contacts with ContactsClusterer. createParameterList then hashes each cluster's
 * canonicalized identifiers with SHA-1 into a nested JSON array, and adds the device id from
 * PushManager when there is one. The form is posted through the request processor with a
 * CustomResponseHandler, whose captured HttpResponse supplies the server timestamp. parseResponse
 * turns the 'result' array into users paired with their JSON.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.common.SHA1HashUtil;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.contacts.ContactsClusterer;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.push.PushManager;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.GetOrSetBelugaContactsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles a request that sends hashes of the user's contacts to the server, which returns the
 * contacts who also use Beluga.
 */
public class SetContactsHandler {
    private static final String TAG = "SetContactsHandler";

    private final BelugaConfig config;
    private final BelugaHttpRequestProcessor httpRequestProcessor;
    private final PushManager pushManager;
    private final ContactsClusterer contactsClusterer;

    @Inject
    public SetContactsHandler(
            BelugaConfig config,
            BelugaHttpRequestProcessor httpRequestProcessor,
            PushManager pushManager,
            ContactsClusterer contactsClusterer) {
        this.config = config;
        this.httpRequestProcessor = httpRequestProcessor;
        this.pushManager = pushManager;
        this.contactsClusterer = contactsClusterer;
    }

    GetOrSetBelugaContactsResult handle(Collection<Contact> contacts) throws Exception {
        // Clustering comes before hashing, so identifiers from one cluster end up together in one
        // inner array of the request.
        List<ContactCluster> clusters = contactsClusterer.clusterContacts(contacts);
        // Make request
        HttpPost httpPost = new HttpPost(config.getSetContactsUri().build().toString());
        // The device id is fetched for each request and may be null, in which case no device
        // parameter is sent.
        List<NameValuePair> nameValuePairs = createParameterList(
                clusters, pushManager.getUniqueIdForDevice());
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        CustomResponseHandler responseHandler = new CustomResponseHandler();
        String response = httpRequestProcessor.execute(
                "setContacts",
                httpPost,
                responseHandler);
        HttpResponse httpResponse = responseHandler.getResponse();
        return parseResponse(httpResponse, response);
    }

    /**
     * Builds the list of hashes (by ContactCluster) and device to send to the server.
     *
     * @param clusters the ContactClusters corresponding to the user's contacts
     * @param androidId from PushManager.getUniqueIdForDevice()
     * @return the list of NameValuePairs comprising the request
     */
    private List<NameValuePair> createParameterList(List<ContactCluster> clusters,
            String androidId) throws JSONException, NoSuchAlgorithmException, UnsupportedEncodingException {
        JSONArray paramArray = new JSONArray();
        // There is one inner array per cluster, in cluster order. For example, clusters {a, b} and
        // {c} give hashes=[[h(a), h(b)], [h(c)]], where each h is the SHA-1 hash of a
        // canonicalized identifier. An empty cluster list sends hashes=[].
        for (ContactCluster contactCluster : clusters) {
            JSONArray contactArray = new JSONArray();
            for (ContactIdentifier identifier : contactCluster.getIdentifiers()) {
                // The canonicalized email addresses/phone numbers are sent as SHA-1 hashes.
                contactArray.put(SHA1HashUtil.makeSHA1Hash(identifier.getCanonicalizedString()));
            }
            paramArray.put(contactArray);
        }

        // A capacity of two covers the hashes parameter plus the optional device parameter.
        List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(2);
        nameValuePairs.add(new BasicNameValuePair("hashes", paramArray.toString()));

        if (androidId != null) {
            nameValuePairs.add(new BasicNameValuePair("device", androidId));
        }

        return nameValuePairs;
    }

    private GetOrSetBelugaContactsResult parseResponse(
            HttpResponse httpResponse, String response)
            throws JSONException, BackendException {
        // The reply must hold a 'result' JSON array; getJSONArray throws JSONException when it is
        // missing or is not an array.
        JSONArray jsonContacts =
                new JSONObject(new JSONTokener(response)).getJSONArray("result");

        long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);
        UserDeserializer userDeserializer = new UserDeserializer();
        // Users are parsed from the array and then serialized back by the same deserializer, so
        // each user has a JSON string stored with it.
        ImmutableList<User> users = userDeserializer.deserializeArray(jsonContacts);
        ImmutableList<UserWithJson> usersWithJson = userDeserializer.serializeUsers(users);
        ItemWithJsonList<UserWithJson, User> usersList =
                ItemWithJsonList.forBoth(usersWithJson, users);
        // The last argument is the local time in microseconds (milliseconds times 1000), stored
        // beside the server timestamp taken from the response header.
        return new GetOrSetBelugaContactsResult(
                DataFreshnessResult.FROM_SERVER,
                usersList,
                serverTimestamp,
                System.currentTimeMillis() * 1000);
    }
}
