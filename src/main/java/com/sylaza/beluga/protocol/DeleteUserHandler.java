/*
 * Deletes a user account by posting the user id and password, and refuses before any request is
 * built when the configured run type is PROD. A failure shows as an exception from the request
 * processor.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.server.DeleteUserParams;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class DeleteUserHandler {
  private static final String TAG = "DeleteUserHandler";
  private final BelugaConfig config;
  private final BelugaHttpRequestProcessor httpRequestProcessor;
  
  @Inject
  public DeleteUserHandler(BelugaConfig config,
      BelugaHttpRequestProcessor httpRequestProcessor) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
  }
  
  /* package */ void handle(DeleteUserParams params) throws Exception {
    // The guard comes first, so in production no request is built or sent.
    if (config.getRunType() == BelugaConfig.RunType.PROD) {
      throw new Exception("Delete user is only for testing");
    }
    
    HttpPost httpPost = new HttpPost(config.getDeleteUserUri().build().toString());
    List<NameValuePair> nameValuePairs = createParameterList(params);
    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

    // CustomResponseHandler turns a status of 300 or higher into an exception that includes the
    // response body; a successful reply is discarded.
    CustomResponseHandler responseHandler = new CustomResponseHandler();
    httpRequestProcessor.execute("deleteUser", httpPost, responseHandler);
  }
  
  /**
   * Create parameters for the delete-user request: the user id and password.
   *
   * @return list of name-value pairs for POST request
   * @throws JSONException 
   */
  private List<NameValuePair> createParameterList(DeleteUserParams params) throws JSONException {
    // 20 is only a starting capacity; exactly two fields are added.
    List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(20);
    nameValuePairs.add(new BasicNameValuePair("userid", params.getUserId()));
    nameValuePairs.add(new BasicNameValuePair("password", params.getPassword()));
    return nameValuePairs;
  }
}
