/*
 * Fetches the news list from the server and turns it into a GetNewsResult. handle builds a GET
 * request on the configured news URI and adds a since query parameter for an incremental fetch. It
 * runs the request through the shared request processor, then hands the body and the raw response
 * to parseResponse. parseResponse deserializes up to maxItems entries and keeps each item's own
 * JSON text beside it. It stamps the result with the server's X-Timestamp header and the local
 * clock.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.news.NewsItem;
import com.sylaza.beluga.news.NewsItemDeserializer;
import com.sylaza.beluga.news.NewsItemWithJson;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.GetNewsParams;
import com.sylaza.beluga.server.GetNewsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetNewsHandler {
  @SuppressWarnings("unused")
  private static final String TAG = GetNewsHandler.class.getSimpleName();
  private final BelugaConfig config;
  private final BelugaHttpRequestProcessor httpRequestProcessor;
  private final NewsItemDeserializer newsItemDeserializer;

  @Inject
  public GetNewsHandler(BelugaConfig config, BelugaHttpRequestProcessor httpRequestProcessor, NewsItemDeserializer newsItemDeserializer) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
    this.newsItemDeserializer = newsItemDeserializer;
  }

  /**
   * A since value of -1 means a full fetch. Any other value, such as 42, is sent as since=42 and
   * marks the result as incremental.
   */
  GetNewsResult handle(GetNewsParams params) throws Exception {
    Uri.Builder uriBuilder = config.getGetNewsUri();

    boolean isIncremental = false;
    if (params.getSinceParam() != -1) {
      uriBuilder.appendQueryParameter("since", Long.toString(params.getSinceParam()));
      isIncremental = true;
    }

    HttpGet req = new HttpGet(uriBuilder.build().toString());

    // The handler is asked for the response only after execute returns, because its headers are
    // needed later for the server timestamp.
    CustomResponseHandler responseHandler = new CustomResponseHandler();
    String jsonOutput = httpRequestProcessor.execute("getNews", req, responseHandler);
    HttpResponse httpResponse = responseHandler.getResponse();

    return parseResponse(httpResponse, jsonOutput, params.getMaxItems(), isIncremental);
  }

  private GetNewsResult parseResponse(HttpResponse httpResponse, String jsonOutput, int maxItems, boolean isIncremental) throws JSONException, BackendException {
    JSONObject jsonRoot = new JSONObject(new JSONTokener(jsonOutput));

    ImmutableList.Builder<NewsItemWithJson> newsItemsWithJsonBuilder = ImmutableList.builder();

    JSONArray jsonNews = jsonRoot.getJSONObject("result").getJSONArray("news");
    // resulti counts the items added so far. With maxItems 2 and five entries the loop stops after
    // two; a maxItems of 0, or any negative value other than -1, breaks on the first pass and
    // yields an empty list.
    int resulti = 0;
    for (int i = 0; i < jsonNews.length(); ++i) {
      // A maxItems of -1 means no limit
      if (resulti >= maxItems && maxItems != -1) {
        break;
      }

      JSONObject jsonNewsItem = jsonNews.getJSONObject(i);
      NewsItem newsItem = newsItemDeserializer.deserialize(jsonNewsItem);
      newsItemsWithJsonBuilder.add(new NewsItemWithJson(newsItem, jsonNewsItem.toString()));

      resulti += 1;
    }

    // This is read after the items are parsed, so a missing or bad header fails the whole call
    // with BackendException even when the body was valid.
    long serverTimestamp = HttpUtil.getServerTimestampHeader(httpResponse);

    ItemWithJsonList<NewsItemWithJson, NewsItem> newsItemList = ItemWithJsonList.forItemsWithJson(newsItemsWithJsonBuilder.build());

    // The last argument is the local clock in microseconds: 1,500 ms becomes 1,500,000.
    return new GetNewsResult(DataFreshnessResult.FROM_SERVER, newsItemList, isIncremental, serverTimestamp, 1000L*System.currentTimeMillis());
  }
}
