/*
 * Creates a pod on the server and returns its summary, its members, an optional first update and
 * timestamps. The form fields are built only from the parts of CreatePodParams that are present.
 * SendUpdateProtocolHelper then sets those fields, and the outgoing update's image if there is
 * one, on the POST. The CustomResponseHandler is kept after execute so that the raw HttpResponse
 * can be read for the server timestamp header. The "result" JSON is then deserialized into a
 * CreatePodResult marked as coming from the server.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryDeserializer;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.CreatePodParams;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handler for the protocol operation to create a pod.
 */
/* package */ class CreatePodHandler {

  private static final String TAG = "CreatePodHandler";

  private final BelugaConfig config;
  private final BelugaHttpRequestProcessor httpRequestProcessor;
  private final InviteeProtocolUtils inviteeProtocolUtils;
  private final PodSummaryDeserializer podSummaryDeserializer;
  private final SendUpdateProtocolHelper sendUpdateProtocolHelper;

  @Inject
  CreatePodHandler(
      BelugaConfig config,
      BelugaHttpRequestProcessor httpRequestProcessor,
      InviteeProtocolUtils inviteeProtocolUtils,
      PodSummaryDeserializer podSummaryDeserializer,
      SendUpdateProtocolHelper sendUpdateProtocolHelper) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
    this.inviteeProtocolUtils = inviteeProtocolUtils;
    this.podSummaryDeserializer = podSummaryDeserializer;
    this.sendUpdateProtocolHelper = sendUpdateProtocolHelper;
  }

  /* package */ CreatePodResult handle(CreatePodParams params) throws Exception {
    HttpPost httpPost = new HttpPost(config.getCreatePodUri().build().toString());

    // The fields are built first because the helper below takes the finished list when it sets up
    // the request.
    List<NameValuePair> nameValuePairs = createParameterList(params);

    // The image of the outgoing update, if present.
    Uri updateImage = params.hasOutgoingUpdate() ?
          params.getOutgoingUpdate().getImageUri() : null;
    // The helper receives the field list and the image, which is null when there is no outgoing
    // update or the update has no image.
    sendUpdateProtocolHelper.setPostParameters(httpPost, nameValuePairs, updateImage);

    CustomResponseHandler responseHandler = new CustomResponseHandler();
    String response = httpRequestProcessor.execute("createPod", httpPost, responseHandler);
    // Only valid after execute returns, because the handler stores the response when it handles
    // it.
    HttpResponse httpResponse = responseHandler.getResponse();
    
    return parseResponse(httpResponse, response);
  }

  private CreatePodResult parseResponse(HttpResponse httpResponse, String response) 
      throws JSONException, BackendException {
    // The "result" object is itself the pod summary and also holds "members" and, optionally,
    // "updates".
    JSONObject jsonPodSummary = new JSONObject(new JSONTokener(response)).getJSONObject("result");
    PodSummary podSummary = podSummaryDeserializer.deserialize(jsonPodSummary);
    // Parse the members array.
    UserDeserializer userDeserializer = new UserDeserializer();
    // "members" is required; if it is missing, getJSONArray throws JSONException and the whole
    // create is reported as a failure.
    ImmutableList<User> users = userDeserializer.deserializeArray(jsonPodSummary.getJSONArray("members"));
    ImmutableList<UserWithJson> usersWithJson = userDeserializer.serializeUsers(users);
    // Pairs each user that carries its JSON with the plain user so that callers can use either
    // form.
    ItemWithJsonList<UserWithJson, User> userList = ItemWithJsonList.forBoth(usersWithJson, users);

    // Check for a server-generated update.
    PodUpdateWithJson firstUpdateWithJson = null;
    // "updates" is optional; if it is absent or empty, the result carries a null update.
    if (jsonPodSummary.has("updates")) {
      JSONArray jsonUpdatesArray = jsonPodSummary.getJSONArray("updates");
      if (jsonUpdatesArray.length() > 0) {
        // Only the first update is used.
        JSONObject firstUpdateJson = jsonUpdatesArray.getJSONObject(0);
        // The update object comes from the summary's last update, while the JSON text comes from
        // the first array entry; any later entries are ignored.
        firstUpdateWithJson = new PodUpdateWithJson(
            podSummary.getLastUpdate(),
            firstUpdateJson.toString());
      }
    }
    
    // Taken from a response header through HttpUtil rather than from the JSON body.
    long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);
    // The final argument is the local time in microseconds: for example, 2000 ms becomes 2000000.
    return new CreatePodResult(
        DataFreshnessResult.FROM_SERVER,
        new PodSummaryWithJson(podSummary, jsonPodSummary.toString()), 
        userList,
        firstUpdateWithJson,
        serverTimestamp,
        System.currentTimeMillis() * 1000);
  }

  /**
   * Create parameters for the create-pod request.
   *
   * @return list of name-value pairs for POST request
   * @throws JSONException 
   */
  private List<NameValuePair> createParameterList(CreatePodParams params) throws JSONException {
    // 20 is only the list's starting capacity, not a limit on the number of fields.
    List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(20);

    // Each field is added only when it is present, so missing values are left out of the request
    // instead of being sent empty.
    if (params.hasTitle()) {
      nameValuePairs.add(new BasicNameValuePair("what", params.getTitle()));
    }
    if (params.hasWhen()) {
      nameValuePairs.add(new BasicNameValuePair("when", params.getWhen()));
    }
    if (params.hasWhere()) {
      nameValuePairs.add(new BasicNameValuePair("where", params.getWhere()));
    }
    if (params.hasAddress()) {
      nameValuePairs.add(new BasicNameValuePair("addr", params.getAddress()));
    }
    if (params.hasTimeZone()) {
      nameValuePairs.add(new BasicNameValuePair("tz", params.getTimeZone()));
    }
    // Coordinates are sent only as a pair; if only one of them is set, neither is sent.
    if (params.hasLatitude() && params.hasLongitude()) {
      // Double.toString formats the value, so 37.5 is sent as "37.5".
      nameValuePairs.add(new BasicNameValuePair("lat", Double.toString(params.getLatitude())));
      nameValuePairs.add(new BasicNameValuePair("lon", Double.toString(params.getLongitude())));
    }
    if (params.hasInvitees()) {
      // Invitees pass the whitelist filter before serialization, and the resulting JSON array is
      // sent as one "invites" string.
      List<PickedContactWithIdentifiers> filteredInvitees =
          inviteeProtocolUtils.filterWithWhitelist(params.getInvitees());
      JSONArray jsonArray = inviteeProtocolUtils.getJsonArrayForInvitees(filteredInvitees);
      nameValuePairs.add(new BasicNameValuePair("invites", jsonArray.toString()));
    }
    if (params.hasOutgoingUpdate()) {
      // The helper is given the prefix "u." for the update fields it appends to the same list.
      sendUpdateProtocolHelper.addOutgoingUpdateParameters(
          params.getOutgoingUpdate(), nameValuePairs, "u.");
    }

    return nameValuePairs;
  }
}
