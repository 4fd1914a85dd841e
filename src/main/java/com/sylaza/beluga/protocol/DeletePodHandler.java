/*
 * Deletes a pod by sending a form-encoded POST whose only field is "podid". The reply body is
 * ignored, and failure shows only as an exception.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.server.DeletePodParams;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

class DeletePodHandler {
  private static final String TAG = "DeletePodHandler";
  private final BelugaConfig config;
  private final BelugaHttpRequestProcessor httpRequestProcessor;
  
  @Inject
  DeletePodHandler(BelugaConfig config,
      BelugaHttpRequestProcessor httpRequestProcessor) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
  }
  
  /* package */ void run(DeletePodParams params) throws Exception {
    HttpPost httpPost = new HttpPost(config.getDeletePodUri().build().toString());

    // singletonList gives an immutable, single-element list, so the pod id is the only field sent.
    List<NameValuePair> nameValuePairs = Collections.singletonList(new BasicNameValuePair("podid", params.getPodId()));
    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    
    // BasicResponseHandler throws HttpResponseException for status 300 or higher, so a run that
    // returns normally means the server accepted the request.
    ResponseHandler<String> responseHandler = new BasicResponseHandler();
    httpRequestProcessor.execute("deletePod", httpPost, responseHandler);
  }
}
