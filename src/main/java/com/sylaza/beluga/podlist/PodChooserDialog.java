/*
 * Shows a dialog listing the user's pods through PodListAdapter and reports the user's choice to a
 * listener when the dialog stops. onCreate puts the adapter in choose mode and then loads it. If
 * DataCache already holds pod summaries it uses them; otherwise it starts a "fetch_pods" service
 * operation, whose completion listener either fills the list or clears the loading state. A tap
 * stores a pod id or NEW_POD_SENTINEL in result and dismisses the dialog. onStop then detaches the
 * operation's listener and hands result to OnDialogFinishedListener. setTitle must be called
 * before the dialog is first created, because onCreate reads title only once.
 */
package com.sylaza.beluga.podlist;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.EmptyListViewItem;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsParamsBuilder;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

public class PodChooserDialog extends Dialog {
  // special ID value to indicate when the user selects the new pod list item
  public final static String NEW_POD_SENTINEL = new String("NEW_POD");

  private final PodListAdapter listAdapter;
  private final DataCache dataCache;

  private ImmutableList<PodSummary> podSummaries = ImmutableList.of();

  private String title;

  private ListView listView;
  private EmptyListViewItem emptyItem;

  private final BelugaServiceOperation loadPodsUiOperation;

  /**
   * Stays null unless onItemClicked sets it; it is read only in onStop.
   */
  private String result;

  private OnDialogFinishedListener listener;

  @Inject
  public PodChooserDialog(Context context, PodListAdapter listAdapter, DataCache dataCache,
      BelugaServiceOperation loadPodsUiOperation) {
    super(context);

    this.listAdapter = listAdapter;

    this.dataCache = dataCache;
    this.loadPodsUiOperation = loadPodsUiOperation;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setNewPodListItemText(String text) {
    listAdapter.setNewPodListItemText(text);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Android requires window features to be requested before content is set, so this call must
    // come before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.pod_chooser_dialog);

    TextView ttTile = (TextView) findViewById(R.id.title);
    ttTile.setText(title);

    listView = (ListView) findViewById(R.id.pod_list);
    emptyItem = (EmptyListViewItem) findViewById(R.id.podlist_empty_item);

    // The injected adapter is switched to its dialog mode before it is attached to the list.
    listAdapter.setMode(PodListAdapter.Mode.CHOOSE_DIALOG);
    listView.setAdapter(listAdapter);
    listView.setItemsCanFocus(true);


    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        onItemClicked(position);
      }
    });

    loadPodsUiOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      @Override
      public void onSucceeded(OperationResult result) {
        loadPodsUiOperation.reset();
        onFetchPodsSucceeded(result);
      }

      @Override
      public void onFailed(ServiceException ex) {
        loadPodsUiOperation.reset();
        onFetchPodsError(ex);
      }
    });

    loadPodsFromCacheOrService();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Clearing the listener first means a fetch that completes later has nothing to call back into
    // this dialog.
    loadPodsUiOperation.setOnCompletedListener(null);
    loadPodsUiOperation.onActivityDestroyed();

    // onStop also runs when the dialog is cancelled, for example with Back. In that case no item
    // was clicked, so the listener receives the null result.
    if (listener != null) {
      listener.onDialogFinished(result);
    }
  }

  private void loadPodsFromCacheOrService() {
    // Cached summaries are shown without asking the service. Only when the cache has none loaded
    // is a fetch started, and that fetch accepts stale data.
    if (dataCache.arePodSummariesLoaded()) {
      podSummaries = dataCache.getPodSummaries();
      updateListAdapter();
    } else {
      loadPods(DataFreshnessParam.STALE_DATA_OKAY);
    }
  }

  private void loadPods(DataFreshnessParam dataFreshnessParam) {
    // While a fetch is already running, no second one starts and the loading message is left as it
    // is.
    if (!loadPodsUiOperation.isRunning()) {
      FetchPodsParams fetchPodsParams = new FetchPodsParamsBuilder()
          .setDataFreshness(dataFreshnessParam)
          .build();

      Bundle inputParameters = new Bundle();
      inputParameters.putParcelable("fetchPodsParams", fetchPodsParams);
      loadPodsUiOperation.start("fetch_pods", inputParameters);

      // Until the fetch completes, the empty item shows a loading message with progress, in place
      // of the no-pods text.
      emptyItem.setMessage(getContext().getResources().getString(R.string.pod_list_loading));
      emptyItem.enableProgress(true);
    }
  }

  private void onFetchPodsSucceeded(OperationResult result) {
    FetchPodsResult fetchPodsResult = (FetchPodsResult)result.getResultDataParcelable();
    podSummaries = fetchPodsResult.getPodSummaries();
    updateListAdapter();
  }

  private void onFetchPodsError(ServiceException ex) {
    // On failure the progress stops and the message is cleared. The list keeps whatever summaries
    // it already had.
    emptyItem.setMessage(null);
    emptyItem.enableProgress(false);
  }

  private void updateListAdapter() {
    // Only pods are listed in this dialog; the two other lists the adapter accepts are passed
    // empty.
    listAdapter.update(podSummaries, ImmutableList.of(), ImmutableList.of());

    emptyItem.setMessage(getContext().getResources().getString(R.string.pod_list_no_pods));
    emptyItem.enableProgress(false);
    // The no-pods message is visible only when there are no summaries; otherwise the empty item is
    // hidden.
    emptyItem.setVisibility(podSummaries.isEmpty() ? View.VISIBLE : View.GONE);
  }

  private void onItemClicked(int position) {
    Object item = listAdapter.getItem(position);

    // The adapter's new-pod sentinel is compared by reference. Any other item that is not a
    // PodSummary leaves result unchanged, but the dialog is still dismissed.
    if (item == PodListAdapter.NEW_POD_LIST_ITEM_SENTINEL) {
      result = NEW_POD_SENTINEL;
    } else if (item instanceof PodSummary) {
      PodSummary podSummary = (PodSummary) item;
      result = podSummary.getId();
    }

    dismiss();
  }

  public OnDialogFinishedListener getListener() {
    return listener;
  }

  public void setListener(OnDialogFinishedListener listener) {
    this.listener = listener;
  }

  public abstract static class OnDialogFinishedListener {
    /**
     * @param result is pod id (String) or {@link PodChooserDialog#NEW_POD_SENTINEL}, otherwise null.
     */
    public abstract void onDialogFinished(String result);
  }
}
