/*
 * Runs the "image_search" operation as one HTTP GET against the configured image search address
 * and turns the JSON reply into an ImageSearchResult. handleOperation builds the URL from the
 * params and sends it through the shared request processor under the "imageSearch" label.
 * parseResponse then walks result.images. The start index is passed through untouched, so the
 * result records which page it holds.
 */
package com.sylaza.beluga.images;

import android.net.Uri;
import android.os.Bundle;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.protocol.CustomResponseHandler;
import com.sylaza.beluga.server.BelugaServiceHandler;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.List;

/**
 * Serves "image_search": asks the server's image search for one page of results. The params hold
 * the query under "query" and the index of the first wanted image under "start" (default 0). The
 * result is an ImageSearchResult.
 */
public class ImageSearchHandler implements BelugaServiceHandler {
  public static final String PARAM_QUERY = "query";
  public static final String PARAM_START = "start";

  private final BelugaConfig config;
  private final BelugaHttpRequestProcessor httpRequestProcessor;

  @Inject
  public ImageSearchHandler(BelugaConfig config, BelugaHttpRequestProcessor httpRequestProcessor) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
  }

  @Override
  public OperationResult handleOperation(String type, Bundle params) throws Exception {
    // Any other operation name is rejected, because this handler serves only one.
    if (!"image_search".equals(type)) {
      throw new IllegalArgumentException("Unknown operation " + type);
    }
    String query = params.getString(PARAM_QUERY);
    // A missing "start" reads as 0, the first page.
    int start = params.getInt(PARAM_START, 0);

    Uri.Builder uriBuilder = config.getImageSearchUri();
    // A missing query is still sent, as an empty "q", rather than being left out.
    uriBuilder.appendQueryParameter("q", query != null ? query : "");
    uriBuilder.appendQueryParameter("start", Integer.toString(start));

    HttpGet httpGet = new HttpGet(uriBuilder.build().toString());
    String response = httpRequestProcessor.execute("imageSearch", httpGet, new CustomResponseHandler());

    // The page's start index comes from the request, not from the reply.
    return OperationResult.forSuccess(parseResponse(response, start));
  }

  /**
   * Throws JSONException if "result" or "result.images" is missing.
   */
  private ImageSearchResult parseResponse(String response, int start) throws JSONException {
    JSONObject jsonRoot = new JSONObject(new JSONTokener(response));
    JSONArray jsonImages = jsonRoot.getJSONObject("result").getJSONArray("images");

    // Each array entry becomes exactly one Image, so the array length is the final size.
    List<ImageSearchResult.Image> images = Lists.newArrayListWithCapacity(jsonImages.length());
    for (int i = 0; i < jsonImages.length(); i++) {
      JSONObject jsonImage = jsonImages.getJSONObject(i);
      // "url" is required: getString throws JSONException when it is absent, so one bad entry
      // fails the whole page.
      String url = jsonImage.getString("url");
      // A missing "thumb" falls back to the full url; for example {"url":"a"} gives Image("a",
      // "a").
      images.add(new ImageSearchResult.Image(url, jsonImage.optString("thumb", url)));
    }
    return new ImageSearchResult(start, images);
  }
}
