/*
 * Updates a user's name on the server and returns the updated user. handle posts a UTF-8 form,
 * built by createParameterList, to the configured modify-user URI. parseResponse then deserializes
 * the result object with the injected UserDeserializer and keeps its JSON text alongside. It
 * stamps the result with the server's X-Timestamp header and the local clock.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.ModifyUserParams;
import com.sylaza.beluga.server.ModifyUserResult;
import com.sylaza.beluga.server.UserWithJson;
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

public class ModifyUserHandler {
  private final BelugaConfig config;
  private final BelugaHttpRequestProcessor httpRequestProcessor;
  private final UserDeserializer userDeserializer;

  @Inject
  public ModifyUserHandler(BelugaConfig config, BelugaHttpRequestProcessor httpRequestProcessor,
      UserDeserializer userDeserializer) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
    this.userDeserializer = userDeserializer;
  }

  ModifyUserResult handle(ModifyUserParams params) throws Exception {
    HttpPost request = new HttpPost(config.getModifyUserUri().build().toString());
    final List<NameValuePair> nameValuePairs = createParameterList(params);
    request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

    // The response is fetched from the handler after execute returns, so that parseResponse can
    // read its headers.
    CustomResponseHandler responseHandler = new CustomResponseHandler();
    String jsonOutput = httpRequestProcessor.execute("modifyUser", request, responseHandler);
    HttpResponse httpResponse = responseHandler.getResponse();

    return parseResponse(httpResponse, jsonOutput);
  }

  private ModifyUserResult parseResponse(HttpResponse httpResponse, String jsonOutput) throws JSONException, BackendException {
    JSONObject jsonRoot = new JSONObject(new JSONTokener(jsonOutput));
    JSONObject jsonUser = jsonRoot.getJSONObject("result");
    // A missing or non-numeric X-Timestamp header throws BackendException before the user is
    // deserialized.
    long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);
    User user = userDeserializer.deserialize(jsonUser);
    UserWithJson userWithJson = new UserWithJson(user, jsonUser.toString());

    // Local time is passed in microseconds: 2,000 ms becomes 2,000,000.
    return new ModifyUserResult(DataFreshnessResult.FROM_SERVER, userWithJson, serverTimestamp, 1000L*System.currentTimeMillis());
  }
  
  /**
   * userid is always sent, while first and last are added only when set. A params object with
   * neither sends just the user id.
   */
  private List<NameValuePair> createParameterList(ModifyUserParams params) throws JSONException {
    final List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(20);
    nameValuePairs.add(new BasicNameValuePair("userid", params.getUserId()));
    if (params.hasFirstName()) {
      nameValuePairs.add(new BasicNameValuePair("first", params.getFirstName()));
    }
    if (params.hasLastName()) {
      nameValuePairs.add(new BasicNameValuePair("last", params.getLastName()));
    }
    return nameValuePairs;
  }
}
