/*
 * Shows the news tab: each resume asks the "get_news" operation for up to 25 items, accepting
 * cached data, and the completion listener either shows the result or handles the error. Items of
 * unsupported types are dropped before they reach NewsFeedListAdapter. A stale cached result
 * starts a second, server-checking request. The creation time of the first item shown is kept and
 * written to DataCache as "viewed" when the tab is deactivated. Tapping a row opens pod creation,
 * the app's store page or the item's link, depending on its type.
 */
package com.sylaza.beluga.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.activity.HostedTabActivity;
import com.sylaza.beluga.auth.SilentLoginActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.EmptyListViewItem;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactFactory;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.GetNewsParams;
import com.sylaza.beluga.server.GetNewsResult;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;

public class NewsFeedActivityTab extends BelugaActivity implements HostedTabActivity {

  /**
   * Items of other types are dropped before display, and NewsCache's badge count leaves them out.
   * onItemClicked and the list adapter act only on these three.
   */
  public static final ImmutableSet<String> SUPPORTED_NEWS_ITEM_TYPES =
      ImmutableSet.of("announce", "newuser",
          "version");
  // View injects
  @InjectView(R.id.news_list) private ListView listView;
  @InjectView(R.id.news_list_empty_item) private EmptyListViewItem emptyItem;

  // Injected services.
  @Inject private BelugaServiceOperation getNewsUiOperation;
  @Inject private NewsFeedListAdapter listAdapter;
  @Inject private ContactFactory contactFactory;
  @Inject private DataCache dataCache;

  // State.
  private boolean needToHitServer;
  /**
   * Always holds only supported item types, as filterOutUnsupportedNewsItems left them.
   */
  private ImmutableList<NewsItem> newsItems = ImmutableList.of();
  private boolean newsItemsLoaded;
  /**
   * -1 means no non-empty list has been shown yet, so onTabDeactivate marks nothing.
   */
  private long timeStampOfRecentNewsItemUserSaw = -1;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.news_feed);
  }

  @Override
  protected void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);
    listView.setAdapter(listAdapter);
    listView.setItemsCanFocus(true);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onItemClicked(position);
      }
    });
    getNewsUiOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      @Override
      public void onSucceeded(OperationResult operationResult) {
        // The operation is reset before the result is handled, and the handler may start a new
        // load.
        getNewsUiOperation.reset();
        onGetNewsSucceeded(operationResult);
      }
      @Override
      public void onFailed(ServiceException serviceException) {
        getNewsUiOperation.reset();
        onGetNewsError(serviceException);
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes this activity's listener, whose callbacks touch its views, before the operation is
    // told the activity is gone.
    getNewsUiOperation.setOnCompletedListener(null);
    getNewsUiOperation.onActivityDestroyed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    loadNews(DataFreshnessParam.STALE_DATA_OKAY);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The operation's state is saved under the same key that onRestoreInstanceState reads back.
    outState.putParcelable("getNewsUiOperation",
        getNewsUiOperation.onSaveInstanceState());
  }

  @Override protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    getNewsUiOperation.onRestoreInstanceState(inState.getParcelable(
        "getNewsUiOperation"));
  }
  
  public void loadNews(DataFreshnessParam dataFreshnessParam) {
    // A load already in flight is left alone, so repeated resumes do not start a second request.
    if (!getNewsUiOperation.isRunning()) {
      GetNewsParams getNewsParams = GetNewsParams.newBuilder()
        .setDataFreshness(dataFreshnessParam)
        .setMaxItems(25) //get max items to show on screen.
        .build();
      Bundle params = new Bundle();
      params.putParcelable("getNewsParams", getNewsParams);
      getNewsUiOperation.start("get_news", params);
      emptyItem.setMessage(getResources().getString(R.string.news_tab_loading));
      emptyItem.enableProgress(true);
    }
  }
  
  private void onGetNewsSucceeded(OperationResult result) {
    GetNewsResult getNewsResult = (GetNewsResult) result.getResultDataParcelable();
    newsItems = filterOutUnsupportedNewsItems(getNewsResult.getNewsItems());
    newsItemsLoaded = true;
    
    DataFreshnessResult dataFreshness = getNewsResult.getFreshness();
    // A stale cache hit, or any non-server result while needToHitServer is set, is shown at once
    // and then followed by a server-checking load.
    if (needToHitServer && dataFreshness != DataFreshnessResult.FROM_SERVER) {
      loadNews(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
    } else if (dataFreshness == DataFreshnessResult.FROM_CACHE_STALE) {
      loadNews(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
    }
    
    // Runs after any reload was started, so that an empty result does not replace the loading
    // message while that reload is running.
    updateListAdapter();
  }
  
  private void onGetNewsError(ServiceException ex) {
    // An authentication failure sends the user through SilentLoginActivity and closes this tab's
    // activity.
    if (ex.getErrorCode() == ErrorCode.HTTP_400_AUTHENTICATION) {
      // Authentication failed: log in again silently.
      Intent intent = new Intent(this, SilentLoginActivity.class);
      startActivity(intent);
      finish();
    } else {
      emptyItem.setMessage(null);
      emptyItem.enableProgress(false);
      // TODO should show some error messages to the user.
    }
  }

  private void updateListAdapter() {
    // With items present, the placeholder view is hidden. The first item's creation time (in ms)
    // is recorded for onTabDeactivate.
    if (!newsItems.isEmpty()) {
      emptyItem.setMessage(getResources().getString(R.string.news_tab_no_news));
      emptyItem.enableProgress(false);
      emptyItem.setVisibility(View.GONE);
      listAdapter.update(newsItems, dataCache.getLastViewedTimestamp());
      timeStampOfRecentNewsItemUserSaw = newsItems.get(0).getCreationTime();
    } else {
      // An empty result while a request is still running changes nothing, so the loading message
      // stays up.
      if (!getNewsUiOperation.isRunning()) {
        listAdapter.update(newsItems, dataCache.getLastViewedTimestamp());
        emptyItem.setMessage(getResources().getString(R.string.news_tab_no_news));
        emptyItem.enableProgress(false);
        emptyItem.setVisibility(newsItems.isEmpty() ? View.VISIBLE : View.GONE);
      }
    } 
  }

  private ImmutableList<NewsItem> filterOutUnsupportedNewsItems(List<NewsItem> newsItems) {
    ImmutableList.Builder<NewsItem> builder = ImmutableList.builder();
    for (NewsItem newsItem : newsItems) {
      if (SUPPORTED_NEWS_ITEM_TYPES.contains(newsItem.getType())) {
        builder.add(newsItem);
      }
    }
    return builder.build();
  }

  /**
   * The position indexes the adapter's current list. Only the three supported types lead to an
   * action, and a "newuser" item without a user or an "announce" item without a URL does nothing.
   */
  private void onItemClicked(int position) {
    NewsItem item = listAdapter.getItem(position);
    String type = item.getType();
    if ("newuser".equals(type)) {
      User user = item.getUser();
      if (user != null) {
        Contact contact = contactFactory.convertBelugaUserIntoContact(user);
        Intent intent = new Intent(this, NewCreatePodActivity.class);
        // The new pod is addressed to the user's primary email, passed under the "to" extra.
        ContactWithIdentifier contactWithIdentifier =
            new ContactWithIdentifier(
                contact,
                contact.getPrimaryEmail());
        intent.putExtra("to",
            contactWithIdentifier);
        startActivity(intent);
      }
    } else if ("version".equals(type)) {
      Intent i = new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=com.sylaza.beluga"));
      startActivity(i);
    } else if ("announce".equals(type)) {
      String url = item.getUrl();
      if (url != null) {
        Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse(url));
        startActivity(i);
      }
    }
  }

  @Override
  public void onTabActivate() {
    
  }

  @Override
  public void onTabDeactivate() {
    // Only a tab that has shown items records a viewed time; DataCache gets the first item's
    // creation time in ms.
    if (timeStampOfRecentNewsItemUserSaw != -1) {
      dataCache.markNewsViewed(timeStampOfRecentNewsItemUserSaw);
    }
  }
}
