/*
 * Shows a pod's updates as a list with a compose view for sending new ones, running as a tab
 * inside a PodViewActivity that it reaches through getParent(). onActivityCreate reads the pod ID
 * from the intent URI, wires the list, focus and send listeners, and reattaches to any send
 * already in flight for the pod. A send runs from onSendClicked, which starts an async send and
 * hides compose, to one of the listener callbacks. Success (after a delay) and cancel both end in
 * afterSend, which clears the pending send and asks the parent to refresh. The parent is also used
 * to load more and to mirror compose expand mode, and is nulled in onDestroy.
 */
package com.sylaza.beluga.podview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.app.BelugaApplication;
import com.sylaza.beluga.cache.PendingSendUpdate;
import com.sylaza.beluga.cache.PendingSendUpdate.OnSendUpdateListener;
import com.sylaza.beluga.cache.SendUpdateManager;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.EmptyListViewItem;
import com.sylaza.beluga.common.ExpandableShrinkableView.Mode;
import com.sylaza.beluga.compose.NewComposeView;
import com.sylaza.beluga.compose.NewComposeView.OnSendClickedListener;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.podview.PodUpdateListAdapter.LoadMoreState;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.sylaza.beluga.updateview.UpdateViewActivity;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * UI for the "updates" tab in {@link PodViewActivity}.  Normally displays a
 * list of recent updates and the ability to compose new updates.
 *
 */
public class PodViewUpdateActivityTab extends BelugaActivity {

  // Inject dependencies.
  @Inject private SendUpdateManager sendUpdateManager;
  @Inject private ClipboardManager clipboardManager;
  @Inject private BelugaApplication app;
  @Inject private PodUpdateListAdapter listAdapter;
  @Inject private BelugaFlurry belugaFlurry;
  @Inject private InputMethodManager inputMethodManager;
  @Inject private Handler handler;
  @Inject private BelugaSessionLog belugaSessionLog;

  // Inject views.
  @InjectView(R.id.update_list)
  private ListView listView;
  @InjectView(R.id.update_list_compose)
  private NewComposeView newComposeView;
  @InjectView(R.id.create_dummy_focus_elt)
  private View dummyFocusElt;
  @InjectView(R.id.update_list_container)
  private LinearLayout container;
  @InjectView(R.id.podview_updates_empty_item)
  private EmptyListViewItem emptyItem;

  // Menu item IDs.
  private static final int MENU_ITEM_COPY = 0;

  // Parent activity
  private PodViewActivity parentActivity;

  // Currently displayed pod ID.
  private String podId;

  // Whether auto-load-more is disabled.
  private boolean autoLoadMoreDisabled;

  // Compose mode.
  private Mode composeMode = Mode.SHRUNK;

  // Notification listener for send updates.
  private OnSendUpdateListener onSendUpdateListener;
  // Pending send update.
  private PendingSendUpdate pendingSendUpdate;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.pod_view_updates_tab);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);
    // The cast needs this tab to be hosted by a PodViewActivity; any other parent throws
    // ClassCastException here.
    parentActivity = (PodViewActivity) getParent();

    // Get the pod ID from the intent URI.
    Intent intent = getIntent();
    Uri uri = intent.getData();
    List<String> pathSegments = uri.getPathSegments();
    // Index 1 is taken as the pod ID, so for a path with segments [x, abc] podId is "abc"; a path
    // with fewer than two segments throws, as does an intent with no data URI.
    podId = pathSegments.get(1);
    listAdapter.setPodId(podId);

    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        onItemClicked(position);
      }

    });
    listView.setOnScrollListener(new OnScrollListener() {

      @Override public void onScrollStateChanged(AbsListView view,
          int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {
        onListViewScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
      }
    });

    listView.setEmptyView(emptyItem);
    listView.setOnTouchListener(new OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the list dismisses the soft keyboard, using the dummy focus element's
        // window token.
        inputMethodManager.hideSoftInputFromWindow(dummyFocusElt.getWindowToken(), 0);
        return false; // Still allow event to be processed by list view.
      }
    });
    registerForContextMenu(listView);

    emptyItem.setMessage(getResources().getString(R.string.pod_no_updates));

    // Register to get notified on any focus changes in the hierarchy.  When we
    // see that one of our children views is focused, open the compose view.
    final Window window = getWindow();
    final View decorView = window.getDecorView();
    final ViewTreeObserver treeObserver = decorView.getViewTreeObserver();
    treeObserver.addOnGlobalFocusChangeListener(new OnGlobalFocusChangeListener() {

      @Override
      public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        onFocusChanged(oldFocus, newFocus);
      }

    });

    newComposeView.setPodId(podId);
    newComposeView.setExpandMode(Mode.SHRUNK);
    newComposeView.setOnSendClickedListener(new OnSendClickedListener() {

      @Override
      public void onSendClicked() {
        PodViewUpdateActivityTab.this.onSendClicked();
      }

    });
    addComposableView(newComposeView);

    onSendUpdateListener = new OnSendUpdateListener() {

      @Override
      public void onSendSucceeded(PendingSendUpdate pendingSend) {
        onSendSuccess();
      }

      @Override
      public void onTemporarySendFailure(PendingSendUpdate pendingSend) {
        PodViewUpdateActivityTab.this.onTemporarySendFailure();
      }

      @Override
      public void onSendFailed(PendingSendUpdate pendingSend) {
        onSendFailure();
      }

      @Override
      public void onSendCancelled(PendingSendUpdate pendingSend) {
        PodViewUpdateActivityTab.this.onSendCancelled();
      }
    };

    // A send started before this instance existed may still be in flight; if so, listen to it,
    // show it as a pending row, and hide compose, since onSendClicked ignores taps while
    // pendingSendUpdate is set.
    pendingSendUpdate = sendUpdateManager.getPendingAsyncSend(podId);
    if (pendingSendUpdate != null) {
      pendingSendUpdate.addListener(onSendUpdateListener);
      listAdapter.setPendingSends(ImmutableList.of(pendingSendUpdate));
      hideCompose();
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Detaching the listener stops the pending send from calling back into this destroyed
    // activity.
    if (pendingSendUpdate != null) {
      pendingSendUpdate.removeListener(onSendUpdateListener);
      onSendUpdateListener = null;
      pendingSendUpdate = null;
    }

    // With parentActivity null, afterSend does nothing, so a delayed post from onSendSuccess that
    // fires after destruction touches no views.
    parentActivity = null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Mode is stored with putSerializable and read back under the same key in
    // onRestoreInstanceState.
    outState.putSerializable("composeMode", composeMode);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    composeMode = (Mode) inState.getSerializable("composeMode");
    // Any non-shrunk saved mode reopens compose, and openCompose always uses EXPANDED_SIZE_TO_FIT
    // whichever expanded mode was saved.
    if (composeMode != Mode.SHRUNK) {
      openCompose();
    }
  }

  /**
   * The walk starts at newFocus's parent, so compose opens only when a descendant of
   * newComposeView gains focus, not the compose view itself; focus moving away from compose never
   * closes it here.
   */
  private void onFocusChanged(View oldFocus, View newFocus) {
    // Walk up the parents of the new focus.
    ViewParent viewParent = null;
    if (newFocus != null) {
      viewParent = newFocus.getParent();
    }
    while (viewParent != null) {
      if (viewParent == newComposeView) {
        // If the newly-focused view is part of the compose hierarchy, the user
        // wants to start/continue composition.
        openCompose();
        break;
      }

      viewParent = viewParent.getParent();
    }
  }

  /**
   * The LOADING state lasts until updateList sets LOAD_MORE or NONE from the next batch.
   */
  void setLoadingMore() {
    listAdapter.setLoadMoreState(LoadMoreState.LOADING);
    listAdapter.notifyDataSetChanged();
  }

  /**
   * Visibility is restored because hideCompose may have set the view GONE.
   */
  void openCompose() {
    newComposeView.setVisibility(View.VISIBLE);
    changeComposeExpandMode(Mode.EXPANDED_SIZE_TO_FIT);
    composeMode = Mode.EXPANDED_SIZE_TO_FIT;
  }

  /**
   * Unlike hideCompose, the view stays visible in its shrunk form; moving focus to the dummy
   * element takes it off the compose controls before the keyboard is hidden.
   */
  void closeCompose() {
    newComposeView.setVisibility(View.VISIBLE);
    changeComposeExpandMode(Mode.SHRUNK);
    composeMode = Mode.SHRUNK;

    dummyFocusElt.requestFocus();
    inputMethodManager.hideSoftInputFromWindow(dummyFocusElt.getWindowToken(), 0);
  }

  /**
   * Removes compose from the layout while a send is pending; composeMode is left unchanged, so
   * saved state keeps the mode from before the hide.
   */
  void hideCompose() {
    newComposeView.setVisibility(View.GONE);
    changeComposeExpandMode(Mode.SHRUNK);

    dummyFocusElt.requestFocus();
    inputMethodManager.hideSoftInputFromWindow(dummyFocusElt.getWindowToken(), 0);
  }

  /**
   * Keeps the compose view and the parent activity in the same mode, then relayouts the container
   * so the list takes up the space compose gives back or claims; this throws NullPointerException
   * once onDestroy has nulled parentActivity.
   */
  private void changeComposeExpandMode(Mode expandMode) {
    newComposeView.setExpandMode(expandMode);
    parentActivity.setComposeExpandMode(expandMode);
    container.requestLayout();
  }

  NewComposeView getComposeView() {
    return newComposeView;
  }

  void updateList(ImmutableList<PodUpdate> updates) {
    listAdapter.setUpdates(updates);

    // For example, a batch whose last update has index 40 gets a LOAD_MORE row, while a last index
    // of 0 or an empty batch gets NONE.
    if (updates.size() > 0 && updates.get(updates.size() - 1).getIndex() > 0) {
      // If the last update in the list has nonzero index, that indicates it is
      // not the first update in the pod, so show the "Load more" item.
      listAdapter.setLoadMoreState(LoadMoreState.LOAD_MORE);
    } else {
      listAdapter.setLoadMoreState(LoadMoreState.NONE);
    }

    listView.setEmptyView(emptyItem);
    // Also resets any LOADING state left by setLoadingMore, since the load-more state was just
    // recomputed.
    listAdapter.notifyDataSetChanged();
  }

  private void onItemClicked(int pos) {
    Object viewItem = listAdapter.getItem(pos);
    if (viewItem instanceof PodUpdate) {
      PodUpdate podUpdate = (PodUpdate) viewItem;
      // Start the update view activity for the update.
      Intent intent = new Intent(this, UpdateViewActivity.class);
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("content://beluga/updates/" + podId + "/" + podUpdate.getIndex()));
      intent.putExtra("podUpdate", podUpdate);
      startActivity(intent);
    } else if (viewItem == PodUpdateListAdapter.LOAD_MORE_SENTINEL) {
      parentActivity.loadMoreUpdates();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Only list rows that are real updates get a menu; the load-more row and other non-update
    // items add no items, so no menu appears.
    if (v == listView) {
      AdapterContextMenuInfo lvMenuInfo = (AdapterContextMenuInfo) menuInfo;
      // Get item at the clicked position.
      Object viewItem = listAdapter.getItem(lvMenuInfo.position);
      if (viewItem instanceof PodUpdate) {
        menu.setHeaderTitle("Update");
        menu.add(Menu.NONE, MENU_ITEM_COPY, Menu.NONE, "Copy");
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Other item IDs, and Copy on a row that is no longer an update, fall through to the
    // superclass.
    switch (item.getItemId()) {
      case MENU_ITEM_COPY:
        // Retrieve selected item.
        AdapterContextMenuInfo lvMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
        Object viewItem = listAdapter.getItem(lvMenuInfo.position);
        if (viewItem instanceof PodUpdate) {
          PodUpdate podUpdate = (PodUpdate) viewItem;
          // Put text on the clipboard
          clipboardManager.setText(podUpdate.getText());
          return true;
        }
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Fires when the last row is on screen: with 20 rows, first 15 and 5 visible, 15 + 5 = 20 > 19
   * loads more. The firstVisibleItem > 0 check keeps a list that fits on screen without scrolling
   * from loading on its own, and the callback can fire again on each scroll while the bottom stays
   * visible.
   */
  private void onListViewScrolled(int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // If we've scrolled to the last item in the list, trigger an auto-load.
    if (firstVisibleItem > 0 &&
        firstVisibleItem + visibleItemCount > totalItemCount - 1 &&
        !autoLoadMoreDisabled) {
      parentActivity.loadMoreUpdates();
    }
  }

  /**
   * Overriding without calling super stops the default finish; the parent decides what Back does.
   */
  @Override
  public void onBackPressed() {
    // Hand back to the parent activity.
    parentActivity.onChildBackPressed();
  }

  private void onSendClicked() {
    // Taps are ignored while a send is pending, so at most one send per tab runs at a time.
    if (pendingSendUpdate == null) {
      // Check that there's something to send.
      if (newComposeView.isEmpty()) {
        Dialogs.showErrorDialog(this, "Beluga",
            "Must enter a message or share a photo to send.");
        return;
      }

      OutgoingUpdate outgoingUpdate = newComposeView.createOutgoingUpdate();

      // Start the background send.
      pendingSendUpdate = sendUpdateManager.startAsyncSend(outgoingUpdate);
      pendingSendUpdate.addListener(onSendUpdateListener);
      listAdapter.setPendingSends(ImmutableList.of(pendingSendUpdate));
      listAdapter.notifyDataSetChanged();
      newComposeView.clear();

      hideCompose();
      scrollListToTop();
    }
  }

  private void onSendSuccess() {
    scrollListToTop();
    // The 500 ms post runs afterSend later on the injected handler; its parentActivity check
    // covers the case where the tab is destroyed meanwhile.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        afterSend();
      }
    }, 500);  // Don't refresh until a little bit after.
  }

  private void onTemporarySendFailure() {
    // Nothing to do on a temporary failure.
  }

  /**
   * pendingSendUpdate is not cleared here, so the failed send stays in the adapter's pending list
   * and is redrawn in its current state.
   */
  private void onSendFailure() {
    scrollListToTop();
    listAdapter.notifyDataSetChanged();
  }

  /**
   * Unlike success, cancel runs afterSend at once, with no delay.
   */
  private void onSendCancelled() {
    belugaSessionLog.reportEvent("SEND_UPDATE_CANCELLED");
    scrollListToTop();
    afterSend();
  }

  /**
   * Clears compose, shrinks it, asks the parent to reload, and drops the pending row so the
   * refreshed list no longer shows the send twice; pendingSendUpdate is reset last, which lets
   * onSendClicked accept new sends.
   */
  private void afterSend() {
    if (parentActivity != null) {
      newComposeView.clear();
      closeCompose();
      parentActivity.refreshData();
      listAdapter.setPendingSends(ImmutableList.<PendingSendUpdate>of());
      listAdapter.notifyDataSetChanged();
      pendingSendUpdate = null;
    }
  }

  int getComposeViewHeight() {
    // getHeight returns 0 until the compose view has been laid out.
    return newComposeView.getHeight();
  }

  private void scrollListToTop() {
    // The guard skips setSelection while the list has no laid-out rows.
    if (listView.getChildCount() > 0) {
      listView.setSelection(0);
    }
  }

}
