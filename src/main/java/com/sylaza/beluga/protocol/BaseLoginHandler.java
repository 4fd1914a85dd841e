/*
 * Posts a form-encoded login request and turns the JSON reply into a logged-in user plus the login
 * cookie, with a subclass supplying the endpoint, the form fields and the request label. run
 * builds the POST from getUri and getNameValuePairs and sends it through the shared request
 * processor with a BasicResponseHandler. It then parses the reply's "result" object through
 * handleJsonResult, which subclasses may override. The cookie is read from the authentication
 * manager only after the request has returned.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.LoginResult;
import com.sylaza.beluga.server.ParcelableCookie;
import com.sylaza.beluga.server.UserWithJson;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;
import org.json.JSONTokener;

/* package */ abstract class BaseLoginHandler {
  private static final String TAG = "BaseLoginHandler";
  
  private final BelugaHttpRequestProcessor httpRequestProcessor;
  private final AuthenticationManager authenticationManager;
  
  public BaseLoginHandler(BelugaHttpRequestProcessor httpRequestProcessor, 
      AuthenticationManager authenticationManager) {
    this.httpRequestProcessor = httpRequestProcessor;
    this.authenticationManager = authenticationManager;
  }
  
  /**
   * Label handed to the request processor along with each login request.
   */
  protected abstract String getRequestType();
  protected abstract Uri getUri();
  /**
   * Receives the same object that was passed to run; each subclass casts it to its own credential
   * type.
   */
  protected abstract List<NameValuePair> getNameValuePairs(Object params);
  
  /* package */ LoginResult run(Object param) throws Exception {
    BLog.i(TAG, "Logging in...");

    HttpPost httpPost = new HttpPost(getUri().toString());
    httpPost.setEntity(new UrlEncodedFormEntity(getNameValuePairs(param), "UTF-8"));
    
    ResponseHandler<String> responseHandler = new BasicResponseHandler();
    // BasicResponseHandler throws for status codes of 300 or higher, so a rejected login ends run
    // here and no cookie is read.
    String response = httpRequestProcessor.execute(getRequestType(), httpPost, responseHandler);
    UserWithJson loggedInUser = parseResponse(param, response);
    // Read only after the request has completed; when the manager holds no cookie, the result
    // carries a null cookie instead of failing.
    Cookie userCookie = authenticationManager.getLoginCookie();
    ParcelableCookie cookie = userCookie != null ?
        new ParcelableCookie(userCookie) : null;
    
    return new LoginResult(loggedInUser, cookie);
  }

  private UserWithJson parseResponse(Object param, String response) throws Exception {
    // The body must be a JSON object with a "result" object inside it; a non-JSON body or a
    // missing key throws JSONException.
    JSONObject resultJson = new JSONObject(new JSONTokener(response)).getJSONObject("result");
    return handleJsonResult(param, resultJson);
  }

  /**
   * Keeps the raw JSON string next to the deserialized user; param is unused here but is passed so
   * that overrides can use it.
   */
  protected UserWithJson handleJsonResult(Object param, JSONObject resultJson) throws Exception {
    UserDeserializer userDeserializer = new UserDeserializer();
    return new UserWithJson(
        userDeserializer.deserialize(resultJson),
        resultJson.toString());
  }
}
