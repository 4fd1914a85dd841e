/*
 * A response handler that reads the body as a string, throws for any status of 300 or higher, and
 * keeps the last HttpResponse so that callers can inspect headers after execute returns.
 */
package com.sylaza.beluga.protocol;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class CustomResponseHandler implements ResponseHandler<String> {
  private HttpResponse response;
  
  public String handleResponse(HttpResponse response)
      throws HttpResponseException, IOException {
    // Stored before the status check, so getResponse still works after an error has been thrown.
    this.response = response;
    
    // Check to see if there is an HTTP error indicated by the response.

    StatusLine statusLine = response.getStatusLine();
    HttpEntity entity = response.getEntity();
    // The body is read before the status check so that an error message can include it; a response
    // with no entity gives null.
    String responseString = entity == null ? null : EntityUtils.toString(entity);

    if (statusLine.getStatusCode() >= 300) {
      // If there is an HTTP error, throw an exception.
      String errorMessage = statusLine.getReasonPhrase();
      if (responseString != null) {
        // For example, a 404 produces the message "Not Found" followed by a newline and the body.
        errorMessage = errorMessage + "\n" + responseString;
      }
      throw new HttpResponseException(statusLine.getStatusCode(), errorMessage);
    } else {
      return responseString;
    }
  }
  
  /**
   * Null until handleResponse runs; one instance holds only one response, so a new handler is used
   * for each request.
   */
  public HttpResponse getResponse() {
    return response;
  }
}
