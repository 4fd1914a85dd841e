/*
 * Classifies failures by walking an exception's cause chain, starting with the exception itself.
 * The HTTP checks look at the status of the first HttpResponseException found, so a 401 counts as
 * both an auth error and a 4xx error. The IO and Facebook checks match any link in the chain.
 */
package com.sylaza.beluga.protocol;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;

public class ProtocolExceptions {
  public static boolean isHttpAuthException(Throwable ex) {
    HttpResponseException respEx = getHttpResponseException(ex);
    return (respEx != null && respEx.getStatusCode() == 401);
  }

  public static boolean isHttp400Exception(Throwable ex) {
    HttpResponseException respEx = getHttpResponseException(ex);
    return (respEx != null && respEx.getStatusCode() >= 400 && respEx.getStatusCode() < 500);
  }

  public static boolean isHttp500Exception(Throwable ex) {
    HttpResponseException respEx = getHttpResponseException(ex);
    return (respEx != null && respEx.getStatusCode() >= 500 && respEx.getStatusCode() < 600);
  }

  public static boolean isIOException(Throwable ex) {
    for (Throwable e = ex;
        e != null;
        e = e.getCause()) {
      if (e instanceof IOException) {
        return true;
      }
    }

    return false;
  }

  public static boolean isFacebookNeedMoreInfoException(Throwable ex) {
    for (Throwable e = ex;
        e != null;
        e = e.getCause()) {
      if (e instanceof FacebookLoginNeedMoreInfoException) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the outermost HttpResponseException, or null when the chain has none. A null result
   * makes every status check false.
   */
  public static HttpResponseException getHttpResponseException(Throwable ex) {
    for (Throwable e = ex;
        e != null;
        e = e.getCause()) {
      if (e instanceof HttpResponseException) {
        e = (HttpResponseException) e;
        return (HttpResponseException) e;
      }
    }

    return null;
  }
}
