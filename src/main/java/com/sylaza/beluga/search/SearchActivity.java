/*
 * Runs a search from the platform search intent as two background service operations, one for
 * merged contacts and one for pods, and shows both result sets in one list. onActivityCreate
 * either handles an ACTION_SEARCH intent at once or opens the search UI, and onNewIntent handles
 * later searches. Each operation's completion listener resets that operation and turns its result
 * into ListRow values kept in contactRows or podRows. updateListAdapter then joins the two lists,
 * contacts first, into the shared adapter. Operation state is saved and restored under fixed
 * bundle keys, and the listeners are detached in onDestroy.
 */
package com.sylaza.beluga.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.tab.ContactsListUtil;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.ops.TitlebarProgressProgressIndicator;
import com.sylaza.beluga.podlist.PodRow;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class SearchActivity extends BelugaActivity {
  @InjectView(R.id.search_titlebar)
  private TitleBar titlebar;
  @Inject
  private SearchManager searchManager;
  @Inject
  private ContactsListUtil contactsListUtil;
  @Inject
  private BelugaServiceOperation getMergedContactsOperation;
  @Inject
  private BelugaServiceOperation fetchPodsOperation;
  @InjectView(R.id.search_result_list)
  private ListView listView;
  @Inject
  private SearchListAdapter searchListAdapter;
  /**
   * Both row lists start empty so updateListAdapter can run when only one of the two operations
   * has finished.
   */
  private ImmutableList<ListRow> contactRows = ImmutableList.of();
  private ImmutableList<ListRow> podRows = ImmutableList.of();

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.search);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);
    searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
      @Override
      public void onDismiss() {
        onSearchDismissed();
      }
    });
    Intent intent = getIntent();
    // A launch without a search action opens the search UI so the user can type a query; a later
    // ACTION_SEARCH delivered to this activity arrives through onNewIntent.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      handleSearchIntent(intent);
    } else {
      onSearchRequested();
    }
    
    getMergedContactsOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      
      @Override
      public void onSucceeded(OperationResult operationResult) {
        // Resetting before handling the result returns the operation to its idle state, so the
        // isRunning check in searchContacts lets the next query start it.
        getMergedContactsOperation.reset();
        onGetMergedContactsSucceeded(operationResult);
      }
      
      @Override
      public void onFailed(ServiceException e) {
        getMergedContactsOperation.reset();
        onGetMergedContactsError(e);
      }
    });
    // Both operations share the one titlebar for their progress display.
    getMergedContactsOperation.setOperationProgressIndicator(
        new TitlebarProgressProgressIndicator(titlebar));

    fetchPodsOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      @Override
      public void onSucceeded(OperationResult operationResult) {
        fetchPodsOperation.reset();
        onFetchPodsSucceeded(operationResult);
      }
      
      @Override
      public void onFailed(ServiceException e) {
        fetchPodsOperation.reset();
        onFetchPodsError(e);
      }
    });
    fetchPodsOperation.setOperationProgressIndicator(
        new TitlebarProgressProgressIndicator(titlebar));
    listView.setAdapter(searchListAdapter);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      handleSearchIntent(intent);
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detaching the listeners stops completions from calling back into an activity that has been
    // destroyed.
    getMergedContactsOperation.setOnCompletedListener(null);
    getMergedContactsOperation.onActivityDestroyed();
    
    fetchPodsOperation.setOnCompletedListener(null);
    fetchPodsOperation.onActivityDestroyed();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys must match the ones read back in onRestoreInstanceState, or the operation state
    // is not restored.
    outState.putParcelable("getMergedContactsOperation",
        getMergedContactsOperation.onSaveInstanceState());
    
    outState.putParcelable("fetchPodsOperation",
        fetchPodsOperation.onSaveInstanceState());
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    getMergedContactsOperation.onRestoreInstanceState(
        inState.getParcelable("getMergedContactsOperation"));
    
    fetchPodsOperation.onRestoreInstanceState(
        inState.getParcelable("fetchPodsOperation"));
  }
  
  private void onSearchDismissed() {
  }

  private void handleSearchIntent(Intent intent) {
    // The query is passed to both searches as is, including a null one when the extra is absent.
    String query = intent.getStringExtra(SearchManager.QUERY);
    
    searchContacts(query);
    searchPods(query);
  }
  
  private void searchContacts(String query) {
    // While a contacts search is still running, a new query is dropped for contacts only; for
    // example, two quick searches give contact rows for the first query, while searchPods still
    // starts for the second.
    if (!getMergedContactsOperation.isRunning()) {
      // Asks for visible-group phone contacts, capped at 1000, merged with Beluga contacts into
      // clusters of every kind and filtered by the query.
      GetMergedContactsParams getMergedContactsParams =
          GetMergedContactsParams.newBuilder()
              .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_VISIBLE_GROUP)
              .setBelugaFilter(GetAllBelugaContactsParams.BELUGA_CONTACTS)
              .setMaxPhoneContactsToReturn(1000)
              .setClusteringEnabled(true)
              .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL)
              .setFilterString(query)
              .setBestEffort(false)
              .build();
      
      Bundle params = new Bundle();
      params.putParcelable("getMergedContactsParams", getMergedContactsParams);
      // The operation name and the bundle key must match what the service side reads, and
      // get_merged_contacts is one of the names routed by AbstractBelugaServiceHandlerFilter.
      getMergedContactsOperation.start("get_merged_contacts", params);
    }
  }
  
  private void onGetMergedContactsSucceeded(OperationResult result) {
    GetContactsResult getResult =
        (GetContactsResult) result.getResultDataParcelable();
    ImmutableList<ContactCluster> clusters = getResult.getClusters().getClusters();

    // Contact rows are sorted without section headers, so the list can hold contact and pod rows
    // one after another.
    contactRows = contactsListUtil.sortWithoutHeaders(clusters);

    updateListAdapter();
  }
  
  private void onGetMergedContactsError(ServiceException e) {
  }
  
  private void searchPods(String query) {
    // Unlike the background refresh, which asks the server for new data, this search accepts stale
    // data.
    FetchPodsParams fetchPodsParams = FetchPodsParams.newBuilder()
        .setDataFreshness(DataFreshnessParam.STALE_DATA_OKAY)
        .setFilterString(query)
        .build();
    Bundle params = new Bundle();
    params.putParcelable("fetchPodsParams", fetchPodsParams);
    fetchPodsOperation.start("fetch_pods", params);
  }
  
  private void onFetchPodsSucceeded(OperationResult result) {
    FetchPodsResult fetchPodsResult =
        (FetchPodsResult) result.getResultDataParcelable();
    
    ImmutableList<PodSummary> podSummaries =
        fetchPodsResult.getPodSummaries();

    // Wraps each summary in a PodRow, keeping the order of the result.
    ImmutableList.Builder<ListRow> builder = ImmutableList.builder();
    for (PodSummary podSummary : podSummaries) {
      builder.add(new PodRow(podSummary));
    }
    podRows = builder.build();
    
    updateListAdapter();
  }
  
  private void onFetchPodsError(ServiceException e) {
  }
  
  /**
   * Joins the rows with all contacts first, then all pods; for example, 3 contacts and 2 pods give
   * 5 rows, with contacts at positions 0 to 2 and pods at 3 and 4. When one list is empty, the
   * other is passed on directly.
   */
  private void updateListAdapter() {
    if (podRows.isEmpty() && contactRows.isEmpty()) {
      searchListAdapter.setRows(ImmutableList.<ListRow>of());
    } else if (podRows.isEmpty()) {
      searchListAdapter.setRows(contactRows);
    } else if (contactRows.isEmpty()) {
      searchListAdapter.setRows(podRows);
    } else {
      ImmutableList.Builder<ListRow> allRows = ImmutableList.builder();
      allRows.addAll(contactRows);
      allRows.addAll(podRows);
      
      searchListAdapter.setRows(allRows.build());
    }
  }
}
