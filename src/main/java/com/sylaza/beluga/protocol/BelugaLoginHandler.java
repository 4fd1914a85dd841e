/*
 * Supplies the login endpoint, the "login" request label and the identifier and password form
 * fields for the shared login flow in BaseLoginHandler.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.auth.BelugaCredentials;
import com.sylaza.beluga.auth.UserCredentials;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BelugaLoginHandler extends BaseLoginHandler {
  private static final String TAG = "BelugaLoginHandler";
  private final BelugaConfig config;
  
  @Inject
  public BelugaLoginHandler(BelugaHttpRequestProcessor httpRequestProcessor, 
      BelugaConfig config,
      AuthenticationManager authenticationManager) {
    super(httpRequestProcessor, authenticationManager);
    this.config = config;
  } 
  
  protected String getRequestType() {
    return "login";
  }
  
  protected Uri getUri() {
    return config.getLoginUri().build();
  }
  
  protected List<NameValuePair> getNameValuePairs(Object params) {
    // The object passed to run must be a UserCredentials; any other type throws ClassCastException
    // here, before any request is sent.
    UserCredentials credentials = (UserCredentials)params;
    BelugaCredentials belugaCredentials = credentials.getBelugaCredentials();
    // Exactly two fields are sent, "ident" and "password", both taken from the Beluga credentials.
    List<NameValuePair> nameValuePairs = Lists.newArrayListWithExpectedSize(2);
    nameValuePairs.add(new BasicNameValuePair("ident", belugaCredentials.getIdentifier()));
    nameValuePairs.add(new BasicNameValuePair("password", belugaCredentials.getPassword()));
    return nameValuePairs;
  }
}
