/*
 * Sends a pod edit to the server and turns the reply into a ModifyPodResult. handle encodes
 * ModifyPodParams as a UTF-8 form POST through createParameterList. That method includes only the
 * fields the params mark as set and relies on InviteeProtocolUtils to filter and serialize
 * invitees. The request goes through the shared request processor. parseResponse then reads the
 * updated pod summary and its member list from the result object, pairs each with its JSON text,
 * and stamps the result with the server's X-Timestamp and the local clock.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryDeserializer;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.ModifyPodParams;
import com.sylaza.beluga.server.ModifyPodResult;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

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

class ModifyPodHandler {
  private static final String TAG = ModifyPodHandler.class.getSimpleName();
  private final BelugaConfig config;
  private final BelugaHttpRequestProcessor httpRequestProcessor;
  private final InviteeProtocolUtils inviteeProtocolUtils;
  private final PodSummaryDeserializer podSummaryDeserializer;

  @Inject
  ModifyPodHandler(BelugaConfig config, BelugaHttpRequestProcessor httpRequestProcessor,
      InviteeProtocolUtils inviteeProtocolUtils, PodSummaryDeserializer podSummaryDeserializer) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
    this.inviteeProtocolUtils = inviteeProtocolUtils;
    this.podSummaryDeserializer = podSummaryDeserializer;
  }

  ModifyPodResult handle(ModifyPodParams params) throws Exception {
    HttpPost request = new HttpPost(config.getModifyPodUri().build().toString());
    List<NameValuePair> nameValuePairs = createParameterList(params);
    request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

    // getResponse is read after execute returns, which gives parseResponse the headers it needs
    // for the timestamp.
    CustomResponseHandler responseHandler = new CustomResponseHandler();
    String jsonOutput = httpRequestProcessor.execute("modifyPod", request, responseHandler);
    HttpResponse httpResponse = responseHandler.getResponse();

    return parseResponse(httpResponse, jsonOutput);
  }

  private ModifyPodResult parseResponse(HttpResponse httpResponse, String jsonOutput) throws JSONException, BackendException {
    JSONObject jsonRoot = new JSONObject(new JSONTokener(jsonOutput));
    JSONObject jsonPodSummary = jsonRoot.getJSONObject("result");

    // The timestamp is read before any deserialization, so a missing or invalid X-Timestamp header
    // aborts the call with BackendException first.
    long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);

    PodSummary podSummary = podSummaryDeserializer.deserialize(jsonPodSummary);

    UserDeserializer userDeserializer = new UserDeserializer();

    PodSummaryWithJson podSummaryWithJson = new PodSummaryWithJson(podSummary, jsonPodSummary.toString());
    // Members come from the members array inside the same result object. forBoth keeps the
    // deserialized users together with their re-serialized JSON.
    ImmutableList<User> users = userDeserializer.deserializeArray(jsonPodSummary
        .getJSONArray("members"));
    ItemWithJsonList<UserWithJson, User> userList = 
      ItemWithJsonList.forBoth(userDeserializer.serializeUsers(users), users);

    // The final argument is the local time in microseconds, that is milliseconds times 1000.
    return new ModifyPodResult(DataFreshnessResult.FROM_SERVER, podSummaryWithJson, userList, serverTimestamp, 1000L*System.currentTimeMillis());
  }

  private List<NameValuePair> createParameterList(ModifyPodParams params) throws JSONException {
    // podid is always sent and every other pair is optional. The 20 is only the list's initial
    // capacity.
    List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(20);
    nameValuePairs.add(new BasicNameValuePair("podid", params.getPodId()));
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
    // Coordinates are sent only as a pair: a latitude without a longitude, or the reverse, sends
    // neither.
    if (params.hasLatitude() && params.hasLongitude()) {
      nameValuePairs.add(new BasicNameValuePair("lat", Double.toString(params.getLatitude())));
      nameValuePairs.add(new BasicNameValuePair("lon", Double.toString(params.getLongitude())));
    }
    
    // When invitees are set but whitelist filtering removes them all, invites is still sent, as
    // the string [].
    if (params.hasInvitees()) {
      // Handle invitees. Filter with whitelist if applicable and serialize
      // the resulting list if any.
      final List<PickedContactWithIdentifiers> filteredInvitees =
          inviteeProtocolUtils.filterWithWhitelist(params.getInvitees());
      final JSONArray jsonArrayInvitees =
          inviteeProtocolUtils.getJsonArrayForInvitees(filteredInvitees);
      nameValuePairs.add(new BasicNameValuePair("invites", jsonArrayInvitees.toString()));
    }
    // User ids to remove are sent as a JSON array string, for example rmusers=["u1","u2"].
    if (params.hasUserIdsToRemove()) {
      JSONArray jsonArray = new JSONArray();
      for (String userId : params.getUserIdsToRemove()) {
        jsonArray.put(userId);
      }
      nameValuePairs.add(new BasicNameValuePair("rmusers", jsonArray.toString()));
    }
    return nameValuePairs;
  }
}
