/*
 * Downloads an image over HTTP and decodes it into a Bitmap, following 302 redirects by hand up to
 * a fixed limit. Each attempt goes through the shared request processor. A 302 with a Location
 * header moves on to that address, and any other response has its body decoded. A bad URI, an I/O
 * failure or running out of redirects all end in null rather than an exception.
 */
package com.sylaza.beluga.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.debug.BLog;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

class FetchImageHandler {
    private static final String TAG = "FetchImageTask";
    /**
     * Caps the number of requests, not just redirects: with 3, a chain of three 302 responses
     * exits the loop and returns null.
     */
    private static int MAX_REDIRECTS = 3;

    private final BelugaHttpRequestProcessor httpRequestProcessor;

    @Inject FetchImageHandler(BelugaHttpRequestProcessor httpRequestProcessor) {
        this.httpRequestProcessor = httpRequestProcessor;
    }

    public Bitmap handle(Uri uri) {
        try {
            URI nextUri = URI.create(uri.toString());
            for (int redirects = 0; redirects < MAX_REDIRECTS; ++redirects) {
                BLog.v(TAG, "Fetching " + nextUri);
                HttpGet request = new HttpGet(nextUri.toString());

                HttpResponse response = httpRequestProcessor.execute("image", request);

                // Only status 302 counts as a redirect; any other status falls through to decoding
                // the response body.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                    Header redirectHeaders[] = response.getHeaders("Location");
                    if (redirectHeaders.length >= 1) {
                        URI locationUri = URI.create(redirectHeaders[0].getValue());
                        if (!locationUri.isAbsolute()) {
                            // Relative locations are resolved against the current URI
                            locationUri = nextUri.resolve(locationUri);
                        }
                        nextUri = locationUri;
                    } else {
                        // A 302 with no Location header leaves nowhere to go, so the loop stops
                        // and null is returned.
                        break;
                    }
                } else {
                    // Not a redirect: decode the response body
                    InputStream is = response.getEntity().getContent();
                    BLog.i(TAG, "Loaded " + response.getEntity().getContentLength() + " bytes");
                    try {
                        // The stream is closed in finally whether or not decoding succeeds;
                        // decodeStream returns null for data it cannot decode, and that null is
                        // passed on to the caller.
                        return BitmapFactory.decodeStream(is);
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            BLog.i(TAG, "IOException on close = " + e.getMessage());
                        }
                    }
                }
            }
        } catch (IOException e) {
            // IOException from the request or the body, and IllegalArgumentException from
            // URI.create on a malformed address, are logged and end in null.
            BLog.i(TAG, "IOException = " + e.getMessage());
        } catch (IllegalArgumentException e) {
            BLog.i(TAG, "Invalid URI = " + e.getMessage());
        }

        return null;
    }
}
