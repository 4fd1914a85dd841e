/*
 * Tells the server to log this device out with a GET to the configured logout URI. The device id
 * goes along as the X-Android-Id header and the push registration id as X-Reg-Id. Each header is
 * sent only when the push manager has a value for it.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.push.PushManager;
import com.google.inject.Inject;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

class LogoutHandler {
  @SuppressWarnings("unused")
  private static final String TAG = LogoutHandler.class.getSimpleName();
  private final BelugaConfig config;
  private final BelugaHttpRequestProcessor httpRequestProcessor;
  private final PushManager pushManager;

  @Inject
  LogoutHandler(BelugaConfig config, BelugaHttpRequestProcessor httpRequestProcessor,
      PushManager pushManager) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
    this.pushManager = pushManager;
  }

  void run() throws Exception {
    HttpGet request = new HttpGet(config.getLogoutUri().build().toString());
    if (pushManager.getUniqueIdForDevice() != null) {
      request.setHeader("X-Android-Id", pushManager.getUniqueIdForDevice());
    }
    if (pushManager.getC2dmRegistrationId() != null) {
      request.setHeader("X-Reg-Id", pushManager.getC2dmRegistrationId());
    }
    
    // BasicResponseHandler turns a status of 300 or above into an HttpResponseException. The body
    // it returns is not used, so run either succeeds or throws.
    ResponseHandler<String> responseHandler = new BasicResponseHandler();
    httpRequestProcessor.execute("logout", request, responseHandler);
  }
}
