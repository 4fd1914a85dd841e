/*
 * Shows one pod in a tab host with an updates tab, a members tab, an optional map tab and a
 * details tab, taking the pod id from the launching intent's data URI. refreshData is the central
 * entry point: it reads the summary and the updates from dataCache, adopts them when both exist,
 * and calls loadPod to start fetchPodUiOperation when data is missing, stale or a server check was
 * requested through needToHitServer. Each operation's completion listener routes into an afterX
 * handler, which stores podSummary and podUpdatesList, reveals the tab content once, and calls
 * updatePod to push the data into whichever tab activities have been captured by onTabChanged.
 * Broadcasts, notification taps, user interaction and toolbar or menu refreshes all set
 * needToHitServer and call refreshData. The compose mode and the heights of the tab host and
 * compose view decide whether the tab bar is hidden and which title bar buttons appear.
 */
package com.sylaza.beluga.podview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaTabActivity;
import com.sylaza.beluga.auth.SilentLoginActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.EmptyListViewItem;
import com.sylaza.beluga.common.ExpandableShrinkableView;
import com.sylaza.beluga.common.NotificationPane;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.common.TitleBarButtonSpec;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.member.DeletePodActivity;
import com.sylaza.beluga.member.LeavePodActivity;
import com.sylaza.beluga.notify.BelugaNotificationManager;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.ops.TitlebarProgressProgressIndicator;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdatesCollection;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.FetchMoreUpdatesParams;
import com.sylaza.beluga.server.FetchMoreUpdatesResult;
import com.sylaza.beluga.server.FetchPodParams;
import com.sylaza.beluga.server.FetchPodParamsBuilder;
import com.sylaza.beluga.server.FetchPodResult;
import com.sylaza.beluga.server.ModifyPodParams;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.tabs.TabIndicatorViewFactory;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * Several methods are package-private (refreshData, loadMoreUpdates, saveDetails,
 * onChildBackPressed, onSizeChanged, setComposeExpandMode), so other classes in the package can
 * drive this activity.
 */
public class PodViewActivity extends BelugaTabActivity {
	@Inject
	private BelugaNotificationManager notificationManager;

	@InjectView(R.id.pod_toolbar)
	private TitleBar titlebar;

	@InjectView(R.id.podview_empty_item)
	private EmptyListViewItem emptyItem;

	@InjectView(R.id.pod_notification_pane)
	private NotificationPane notificationPane;

	@InjectView(R.id.pod_tabs_container)
	private View tabsContainer;

	/**
	 * Each of the three operations is started only when its state is INIT and is reset in its
	 * completion listener, so at most one call of each kind runs at a time.
	 */
	@Inject
	private BelugaServiceOperation fetchPodUiOperation;

	@Inject
	private BelugaServiceOperation fetchMoreUpdatesOperation;

	@Inject
	private BelugaServiceOperation saveDetailsOperation;

	@Inject
	private TabIndicatorViewFactory podViewTabIndicatorFactory;

	@Inject
	private DataCache dataCache;

	@Inject
	private PodDisplayLogic podDisplayLogic;	

	@Inject
	private BelugaFlurry belugaFlurry;

	/**
	 * Set once by ensureTabContent; guards the one-time swap from the empty placeholder to the tab
	 * content.
	 */
	private boolean tabsInitialized;

	/**
	 * Chosen in onBeforeActivityCreate; selects the layout, the indicator style passed to the tab
	 * factory, and a vertical tab widget.
	 */
	private boolean landscapeOrientation;

	/**
	 * Starts SHRUNK; together with the heights checked in shouldHideTabs, it decides whether tabs
	 * hide and which title bar buttons show.
	 */
	private ExpandableShrinkableView.Mode composeMode;

	/**
	 * Taken from the intent URI; it is the key for every cache lookup and the filter for incoming
	 * broadcasts.
	 */
	private String podId;

	/**
	 * Null until the cache or a fetch supplies it; the null checks on it gate the menu items,
	 * compose, add-member and paging.
	 */
	private PodSummary podSummary;

	/**
	 * Replaced as a whole on each fetch or merge rather than edited in place.
	 */
	private PodUpdatesCollection podUpdatesList;

	/**
	 * Null until the updates tab has been current once, because onTabChanged is the only place
	 * that assigns it.
	 */
	private PodViewUpdateActivityTab podViewUpdateActivity;

	private List<TitleBarButtonSpec> updateActivityTitleBarComposeCollapsedSpecs;

	private List<TitleBarButtonSpec> updateActivityTitleBarComposeExpandedSpecs;

	private List<TitleBarButtonSpec> memberActivityTitleBarSpecs;

	/**
	 * The tab references stay null until their tab is shown, and updatePod skips the null ones.
	 */
	private PodViewMembersActivityTab podViewMembersActivityTab;

	private PodViewDetailsActivityTab podViewDetailsActivityTab;

	private PodViewMapActivityTab podViewMapActivityTab;

	/**
	 * True only while the compose view is expanded and the updates tab is too short; onTabChanged
	 * resets it to false.
	 */
	private boolean tabsHidden;

	private TitleBarButtonSpec refreshToolbarButtonSpec;

	private TitleBarButtonSpec collapseToolbarButtonSpec;

	/**
	 * Kept so onDestroy can unregister exactly this receiver.
	 */
	private BroadcastReceiver updatesBroadcastReceiver;

	/**
	 * A request for a server check. refreshData consumes it when both cached parts exist, and
	 * afterFetchPodSuccess reads it to chain a server fetch when the result did not come from the
	 * server.
	 */
	private boolean needToHitServer;

	/**
	 * The display is treated as portrait only when it is strictly narrower than tall. A 480x800
	 * display gives the portrait layout; 800x480 or a square display gives the landscape layout.
	 */
	@Override
	protected void onBeforeActivityCreate(Bundle savedInstanceState) {
		super.onBeforeActivityCreate(savedInstanceState);
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		if (display.getWidth() < display.getHeight()) {
			landscapeOrientation = false;
			setContentView(R.layout.pod_view_portrait);
		} else {
			landscapeOrientation = true;
			setContentView(R.layout.pod_view_landscape);
		}
	}

	/**
	 * Builds everything that depends on the intent and the injected fields, then creates the tabs
	 * and registers the receiver. Data itself arrives later, in onResume through refreshData.
	 */
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri data = intent.getData();
		// Index 1 is the second path segment, so a path of the form /pod/123 yields a podId of
		// 123.
		List<String> pathSegments = data.getPathSegments();
		podId = pathSegments.get(1);

		Resources resources = getResources();
		// The ids 1 and 2 are what the toolbar listener below matches on to tell refresh from
		// collapse.
		refreshToolbarButtonSpec = 
				TitleBarButtonSpec.newBuilder()
					.setId(1)
					.setDrawable(resources.getDrawable(R.drawable.refresh))
					.setReplaceWithProgressBar(true)
					.build();

		collapseToolbarButtonSpec = 
				TitleBarButtonSpec.newBuilder()
					.setId(2)
					.setDrawable(resources.getDrawable(R.drawable.down_w_s1))
					.build();
		
		// Collapsed compose shows only refresh, expanded compose shows only collapse, and the
		// members tab shows no buttons. updateButtonTabsAndToolbarButtons swaps between these
		// lists.
		updateActivityTitleBarComposeCollapsedSpecs = 
				ImmutableList.of(refreshToolbarButtonSpec);
		updateActivityTitleBarComposeExpandedSpecs =
				ImmutableList.of(collapseToolbarButtonSpec);
		memberActivityTitleBarSpecs =
				ImmutableList.of();
		titlebar.setButtonSpecs(updateActivityTitleBarComposeCollapsedSpecs);
		// Collapse calls into podViewUpdateActivity, which is set only after the updates tab has
		// been current.
		titlebar.setOnToolbarButtonListener(new TitleBar.OnToolbarButtonListener() {
			@Override
			public void onButtonClicked(TitleBar view, TitleBarButtonSpec spec) {
				if (spec.getId() == 1) {
					needToHitServer = true;
					refreshData();
				} else if (spec.getId() == 2) {
					podViewUpdateActivity.closeCompose();
				}
			}
		});

		// Each listener resets its operation before calling the handler. The handlers can start
		// the same operation again (afterFetchPodSuccess may call loadPod), and loadPod starts
		// only from State.INIT.
		fetchPodUiOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
			@Override
			public void onSucceeded(OperationResult result) {
				fetchPodUiOperation.reset();
				afterFetchPodSuccess(result);
			}
			@Override
			public void onFailed(ServiceException e) {
				fetchPodUiOperation.reset();
				afterFetchPodError(e);
			}
		});
		// Fetch progress shows in the title bar and save progress in a dialog.
		// fetchMoreUpdatesOperation gets no indicator here; loadMoreUpdates instead calls
		// setLoadingMore on the updates tab.
		fetchPodUiOperation.setOperationProgressIndicator(
				new TitlebarProgressProgressIndicator(titlebar));

		fetchMoreUpdatesOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
			@Override
			public void onSucceeded(OperationResult result) {
				fetchMoreUpdatesOperation.reset();
				afterFetchMoreUpdatesSuccess(result);
			}
			@Override
			public void onFailed(ServiceException e) {
				fetchMoreUpdatesOperation.reset();
				afterFetchMoreUpdatesError(e);
			}
		});

		saveDetailsOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
			@Override
			public void onSucceeded(OperationResult result) {
				saveDetailsOperation.reset();
				afterSaveDetailsSuccess(result);
			}
			@Override
			public void onFailed(ServiceException e) {
				saveDetailsOperation.reset();
				afterSaveDetailsError(e);
			}
		});
		saveDetailsOperation.setOperationProgressIndicator(
				new DialogBasedProgressIndicator(this, "Saving..."));

		// Starting SHRUNK matches the collapsed button set installed on the title bar above.
		composeMode = ExpandableShrinkableView.Mode.SHRUNK;
		
		// The tabs are created now, but their content stays hidden behind the empty item until
		// ensureTabContent runs with data.
		ensureTabs();
		
		registerNotificationReceiver();
	}

	/**
	 * Listens for two actions that name a pod in the "podid" extra. Only broadcasts for this podId
	 * act: an update forces a server refresh, and a removal closes the screen.
	 */
	private void registerNotificationReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sylaza.beluga.ACTION_POD_UPDATES_FOR_UI");
		intentFilter.addAction("com.sylaza.beluga.ACTION_REMOVED_POD_FOR_UI");
		updatesBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String podIdUpdated = intent.getStringExtra("podid");
				// Calling equals on podId means a broadcast without the extra is a non-match
				// rather than an error.
				if (podId.equals(podIdUpdated)) {
					if ("com.sylaza.beluga.ACTION_POD_UPDATES_FOR_UI".equals(action)) {
						needToHitServer = true;
						refreshData();
					} else if ("com.sylaza.beluga.ACTION_REMOVED_POD_FOR_UI".equals(action)) {
						// The pod was removed -- just close the pod view.
						finish();
					}
				}
			}
		};
		registerReceiver(updatesBroadcastReceiver, intentFilter);		
	}

	/**
	 * Every resume redraws from the cache. A launch from a notification also forces a server
	 * check, and removing the extra makes that happen only on the first resume for this intent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		boolean fromNotification = intent.getBooleanExtra("from_notification", false);
		if (fromNotification) {
			// Null out the from notification flag so that we don't do anything special for reuse of this intent.
			intent.removeExtra("from_notification");
			// Clear out the notification... we are here, we got it.
			notificationManager.clearNotifications();
			// User's explicit tap on notification means - we should force check with the server
			needToHitServer = true;
		}
		refreshData();
	}

	/**
	 * Detaching the listeners keeps completions of in-flight operations from reaching the handlers
	 * of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updatesBroadcastReceiver != null) {
			unregisterReceiver(updatesBroadcastReceiver);
			updatesBroadcastReceiver = null;
		}

		fetchPodUiOperation.setOnCompletedListener(null);
		fetchPodUiOperation.onActivityDestroyed();

		fetchMoreUpdatesOperation.setOnCompletedListener(null);
		fetchMoreUpdatesOperation.onActivityDestroyed();

		saveDetailsOperation.setOnCompletedListener(null);
		saveDetailsOperation.onActivityDestroyed();
	}

	/**
	 * Each operation's state is stored under its field name, and onRestoreInstanceState reads it
	 * back with the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fetchPodUiOperation", fetchPodUiOperation.onSaveInstanceState());
		outState.putParcelable("fetchMoreUpdatesOperation", fetchMoreUpdatesOperation.onSaveInstanceState());
		outState.putParcelable("saveDetailsOperation", saveDetailsOperation.onSaveInstanceState());
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		fetchPodUiOperation.onRestoreInstanceState(inState.getParcelable("fetchPodUiOperation"));
		fetchMoreUpdatesOperation.onRestoreInstanceState(inState.getParcelable("fetchMoreUpdatesOperation"));
		saveDetailsOperation.onRestoreInstanceState(inState.getParcelable("saveDetailsOperation"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Dynamically manage those menu items which should be enabled 
		// based on the current state
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.pod_view_menu, menu);
		return true;
	}

	/**
	 * Objects.equal lets a null creator id compare without throwing. Leave and delete are mutually
	 * exclusive, and both stay hidden until the summary is known.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (podSummary != null) {
			if (Objects.equal(dataCache.getMeUser().getId(), podSummary.getCreatorId())) {
				// Current user is the creator of this pod, so only delete pod is offered
				MenuItem leavePodMenuItem = menu.findItem(R.id.leave_pod);
				leavePodMenuItem.setVisible(false);			
				menu.findItem(R.id.delete_pod).setVisible(true);
			} else {
				// Pod was not created by the current user - do not show the delete pod item.
				MenuItem deletePodMenuItem = menu.findItem(R.id.delete_pod);
				deletePodMenuItem.setVisible(false);
				menu.findItem(R.id.leave_pod).setVisible(true);
			}
		} else {
			// When we don't know the pod summary yet, both leave and delete menu options should be hidden.
			MenuItem leavePodMenuItem = menu.findItem(R.id.leave_pod);
			leavePodMenuItem.setVisible(false);
			MenuItem deletePodMenuItem = menu.findItem(R.id.delete_pod);
			deletePodMenuItem.setVisible(false);			
		}
		return true;
	}

	/**
	 * Leave and delete pass the summary's id under "podid" and do nothing until the summary is
	 * loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				needToHitServer = true;
				refreshData();
				return true;
			case R.id.home:
				// Returning to home needs to bring home back to the top of the stack
				Intent intent = new Intent(this, HomeActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("content://beluga/"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			case R.id.compose:
				gotoCompose();
				return true;
			case R.id.add_member:
				gotoAddMemberActivity();
				return true;
			case R.id.leave_pod:
				if (podSummary != null) {
					Intent leavePodIntent = new Intent(this, LeavePodActivity.class);
					leavePodIntent.putExtra("podid", podSummary.getId());
					startActivity(leavePodIntent);
				}
				return true;
			case R.id.delete_pod:
				if (podSummary != null) {
					Intent deletePodIntent = new Intent(this, DeletePodActivity.class);
					deletePodIntent.putExtra("podid", podSummary.getId());
					startActivity(deletePodIntent);
				}
				return true;
			default: 
				// By default, don't handle any other toolbar menu items.
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only a 'c' key-down is consumed; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_C) {
				// If the user types <c>, navigate them to the compose view
				gotoCompose();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reading counts as catching up on the newest loaded update. For example, a stored last-read
	 * index of 10 and a most recent index of 12 stores 12 and forces a server refresh; a later
	 * interaction with no newer update only clears notifications.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// If we realize the user interacted with the app, we should clear
		// all of the notifications, then immediately indicate that the 
		// user has read them.  This way, the notifications go away immediately upon 
		// the user interacting with the app.
		notificationManager.clearNotifications();
		int lastReadIndex = dataCache.getLastReadIndex(podId);
		if (podUpdatesList != null) {
			int newReadIndex = podUpdatesList.getMostRecentUpdateIndex();
			if (newReadIndex > lastReadIndex) {
				dataCache.noteNewReadState(podId, newReadIndex);
				needToHitServer = true;
				refreshData();
			}
		}
	}

	String getPodId() {
		return podId;
	}

	/**
	 * Silently ignored until both the summary is known and the updates tab has been captured.
	 */
	void gotoCompose() {
		if (podSummary != null && podViewUpdateActivity != null) {
			podViewUpdateActivity.openCompose();
		}
	}

	/**
	 * The add-member screen receives the pod id as the last path segment of its data URI.
	 */
	void gotoAddMemberActivity() {
		if (podSummary != null) {
			Intent addMemberIntent = new Intent(this, NewAddMembersActivity.class);
			addMemberIntent.setAction(Intent.ACTION_VIEW);
			addMemberIntent.setData(Uri.parse("content://beluga/addMember/" + podId));
			startActivity(addMemberIntent);
		}
	}

	/**
	 * The order of addTab calls fixes the tab indexes: updates is 0, members is 1, map is 2 when
	 * present, and details comes last. Each child intent carries the same data URI as this
	 * activity's intent.
	 */
	private void ensureTabs() {
		TabHost tabHost = getTabHost();
		Intent intent = getIntent();
		// We will set up all of the tab specs here -- these gotta happen before calling tabhost.setCurrentTab below.

		// Updates tab spec
		Intent tabIntentUpdates = new Intent().setClass(PodViewActivity.this, PodViewUpdateActivityTab.class);
		tabIntentUpdates.setData(intent.getData());
		TabHost.TabSpec tabSpecUpdates = tabHost
				.newTabSpec("updates")
				.setIndicator(podViewTabIndicatorFactory.createIndicator(R.string.pod_view_messages_tab_title, R.drawable.messages_b_s1, landscapeOrientation))
				.setContent(tabIntentUpdates);
		tabHost.addTab(tabSpecUpdates);

		// Members tab spec
		Intent tabIntentMembers = new Intent().setClass(PodViewActivity.this, PodViewMembersActivityTab.class);
		tabIntentMembers.setData(intent.getData());
		TabHost.TabSpec tabSpecMembers = tabHost
				.newTabSpec("members")
				.setIndicator(podViewTabIndicatorFactory.createIndicator(R.string.pod_view_members_tab_title, R.drawable.members_b_s1, landscapeOrientation))
				.setContent(tabIntentMembers);
		tabHost.addTab(tabSpecMembers);

		// Map tab
		if (PodViewMapActivityTabShim.isMapLibraryPresent()) {
			Class podViewMapActivityTabClass = PodViewMapActivityTabShim.getPodViewMapActivityTabClass();
			if (podViewMapActivityTabClass != null) {
				Intent tabIntentMap = new Intent().setClass(PodViewActivity.this, podViewMapActivityTabClass);
				tabIntentMap.setData(intent.getData());
				TabHost.TabSpec tabSpecMap = tabHost
						.newTabSpec("map")
						.setIndicator(podViewTabIndicatorFactory.createIndicator(R.string.pod_view_map_tab_title, R.drawable.map_b_s1, landscapeOrientation))
						.setContent(tabIntentMap);
				tabHost.addTab(tabSpecMap);
			}
		}

		// Details tab
		Intent tabIntentDetails = new Intent().setClass(PodViewActivity.this, PodViewDetailsActivityTab.class);
		tabIntentDetails.setData(intent.getData());
		TabHost.TabSpec tabSpecDetails = tabHost
				.newTabSpec("details")
				.setIndicator(podViewTabIndicatorFactory.createIndicator(R.string.pod_view_details_tab_title, R.drawable.details_b_s1, landscapeOrientation))
				.setContent(tabIntentDetails);
		tabHost.addTab(tabSpecDetails);

		// Set the index of the currently visible tab
		tabHost.setCurrentTab(0);

		if (landscapeOrientation) {
			// Customize the tab widget to be vertical
			TabWidget tabWidget = getTabWidget();
			tabWidget.setOrientation(TabWidget.VERTICAL);
		}
	}

	/**
	 * Runs once. Callers set podSummary and podUpdatesList first, because onTabChanged here pushes
	 * that data into the tab that is showing.
	 */
	private void ensureTabContent() {
		if (!tabsInitialized) {
			emptyItem.setVisibility(View.GONE);
			View tabContent = findViewById(android.R.id.tabcontent);
			tabContent.setVisibility(View.VISIBLE);

			TabHost tabHost = getTabHost();
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					PodViewActivity.this.onTabChanged();
				}
			});

			tabsInitialized = true;

			onTabChanged();

			Intent intent = getIntent();
			// A sharing launch opens compose, fills it from the intent, and then drops the extra
			// so a later call cannot repeat it.
			if (intent.getBooleanExtra("for_sharing", false)) {
				podViewUpdateActivity.openCompose();
				podViewUpdateActivity.getComposeView().initFromSharingIntent(intent);
				intent.removeExtra("for_sharing");
			}
		}
	}

	/**
	 * Captures the now-current child activity in its matching field and pushes the current data
	 * into it. With the updates or map tab current, this expects podUpdatesList to be non-null.
	 */
	private void onTabChanged() {
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity != null) {
			if (activity instanceof PodViewUpdateActivityTab) {
				podViewUpdateActivity = (PodViewUpdateActivityTab) activity;
				podViewUpdateActivity.updateList(podUpdatesList.getUpdates());
			} else if (activity instanceof PodViewMembersActivityTab) {
				podViewMembersActivityTab = (PodViewMembersActivityTab) activity;
				podViewMembersActivityTab.updateList(podSummary);
			} else if (activity instanceof PodViewDetailsActivityTab) {
				podViewDetailsActivityTab = (PodViewDetailsActivityTab) activity;
				podViewDetailsActivityTab.updateDetails(podSummary);
			} else if (activity instanceof PodViewMapActivityTab) {
				podViewMapActivityTab = (PodViewMapActivityTab)activity;
				podViewMapActivityTab.updateMap(podSummary, podUpdatesList.getUpdates());
			}
			// Switching tabs always shows the tab bar again; maybeAdjustHowExpandedModeIsDone may
			// hide it later.
			tabsHidden = false;
			updateButtonTabsAndToolbarButtons();
			FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
			contentView.setForeground(null);
		}

	}

	/**
	 * Either cached part missing leads to a STALE_DATA_OKAY load, leaving the fields and
	 * needToHitServer as they were. With both parts present, the cache is adopted and shown; then
	 * a pending server request starts CHECK_SERVER_FOR_NEW_DATA, an out-of-date cache starts
	 * PREFER_CACHE_IF_UP_TO_DATE, and an up-to-date cache makes no call.
	 */
	void refreshData() {
		PodSummary podSummary = dataCache.getPodSummaryById(podId);
		PodUpdatesCollection podUpdatesList = dataCache.getPodUpdatesByPodId(podId);
		if (podSummary == null || podUpdatesList == null) {
			// Show the title bar anyway
			if (podSummary != null) {
				titlebar.setTitle(podDisplayLogic.getPodNameForPodTitlebar(podSummary));
			}
			
			// Don't have a summary and updates already from cache -- well, maybe having one or the other.
			loadPod(DataFreshnessParam.STALE_DATA_OKAY);
		} else {
			this.podSummary = podSummary;
			this.podUpdatesList = podUpdatesList;
			ensureTabContent();
			if (needToHitServer) {
				loadPod(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
				// The flag is cleared whether or not loadPod actually started, since loadPod does
				// nothing while a fetch is already running.
				needToHitServer = false;
			} else if (!dataCache.isPodUpToDate(podId)) {
				loadPod(DataFreshnessParam.PREFER_CACHE_IF_UP_TO_DATE);
			}
			updatePod();
			reportPodViewAnalyticsEvent();
		}
	}

	/**
	 * While a fetch is running the call does nothing, and the requested freshness is dropped. Each
	 * fetch asks for up to 50 updates, and the loading message shows on the empty item, which is
	 * visible only before the tabs are revealed.
	 */
	private void loadPod(DataFreshnessParam dataFreshness) {
		if (fetchPodUiOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
			FetchPodParams fetchPodParams = new FetchPodParamsBuilder().setPodId(podId)
					.setDataFreshness(dataFreshness).setNumToFetch(50).build();

			Bundle apiCallParams = new Bundle();
			apiCallParams.putParcelable("fetchPodParams", fetchPodParams);
			fetchPodUiOperation.start("fetch_pod", apiCallParams);
			emptyItem.setMessage(getResources().getString(R.string.pod_loading));
			emptyItem.enableProgress(true);
		}
	}

	/**
	 * Replaces both fields with the result and redraws, then may chain a second fetch from the
	 * freshness. With needToHitServer set and a cached result, it asks the server. With the flag
	 * clear and FROM_CACHE_STALE, it prefers the cache if up to date.
	 */
	private void afterFetchPodSuccess(OperationResult operationResult) {
		FetchPodResult fetchPodResult = (FetchPodResult) operationResult.getResultDataParcelable();
		podSummary = fetchPodResult.getPodSummary();
		podUpdatesList = new PodUpdatesCollection(podId, fetchPodResult.getUpdatesList().getItems());
		emptyItem.enableProgress(false);
		emptyItem.setMessage(null);
		ensureTabContent();
		updatePod();
		reportPodViewAnalyticsEvent();
		DataFreshnessResult dataFreshness = fetchPodResult.getFreshness();
			
		// 1: A server check was requested, but we have gotten back non-server data,
		// so go up to the server to get fresh content.
		if (needToHitServer && dataFreshness != DataFreshnessResult.FROM_SERVER) {
			loadPod(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
			
		// 2: We've gotten stale pod data from the cache, so fetch newer data.
		} else if (dataFreshness == DataFreshnessResult.FROM_CACHE_STALE) {
			loadPod(DataFreshnessParam.PREFER_CACHE_IF_UP_TO_DATE);
		}
		// 3: Otherwise the data is fresh -- no further server call is needed.
		notificationPane.clearMessage();
	}

	/**
	 * An authentication error hands off to silent login with a return URI naming this pod and
	 * closes this screen. Any other error keeps cached data visible with a notice, or clears the
	 * spinner and shows a failure notice when no data exists.
	 */
	private void afterFetchPodError(ServiceException serviceException) {

		if (serviceException.getErrorCode() == ErrorCode.HTTP_400_AUTHENTICATION) {
			Intent intent = new Intent(this, SilentLoginActivity.class);
			intent.putExtra("return_uri", "content://sylaza.com/pod/" + podId);
			startActivity(intent);
			finish();
		} else {
			Resources resources = getResources();
			if (podSummary != null && podUpdatesList != null) {
				// Couldn't refresh, but we have cached data that is
				// user-visible.
				ensureTabContent();
				updatePod();
				reportPodViewAnalyticsEvent();
				notificationPane.setMessage(resources.getString(R.string.pod_view_failed_to_load_pod_cached_data_notification_text));
			} else {
				notificationPane.setMessage(resources.getString(R.string.pod_view_failed_to_load_pod_notification_text));
				emptyItem.enableProgress(false);
				emptyItem.setMessage(null);
			}
		}
	}

	/**
	 * Pages backward from the last loaded update's index, at most 50 at a time. A last index of
	 * 120 requests 50 starting at 70; a last index of 30 requests 30 starting at 0. An index of 0
	 * requests nothing.
	 */
	void loadMoreUpdates() {
		// Paging waits while a full fetch is running, because that fetch replaces podUpdatesList.
		if (fetchPodUiOperation.getOperationState() != BelugaServiceOperation.State.INIT) {
			return;
		}
		if (fetchMoreUpdatesOperation.getOperationState() != BelugaServiceOperation.State.INIT) {
			return;
		}
		if (podSummary == null) {
			return;
		}
		ImmutableList<PodUpdate> podUpdates = podUpdatesList.getUpdates();
		if (podUpdates.size() == 0) {
			// No updates loaded -- nothing to continue from.
			return;
		}
		PodUpdate lastUpdate = podUpdates.get(podUpdates.size() - 1);
		int lastIndexLoaded = lastUpdate.getIndex();
		if (lastIndexLoaded > 0) {
			int numToLoad = Math.min(50, lastIndexLoaded);
			int start = lastIndexLoaded - numToLoad;
			FetchMoreUpdatesParams fetchMoreUpdatesParams = new FetchMoreUpdatesParams(podId, start, numToLoad);
			podViewUpdateActivity.setLoadingMore();
			Bundle apiCallParams = new Bundle();
			apiCallParams.putParcelable("fetchMoreUpdatesParams", fetchMoreUpdatesParams);
			fetchMoreUpdatesOperation.start("load_more_updates", apiCallParams);
		}
	}

	/**
	 * Merges the page into the current list with mergeUpdateLists. The page is dropped if the pod
	 * data is gone.
	 */
	private void afterFetchMoreUpdatesSuccess(OperationResult operationResult) {
		if (podSummary != null && podUpdatesList != null) {
			FetchMoreUpdatesResult fetchMoreUpdatesResult = (FetchMoreUpdatesResult) operationResult.getResultDataParcelable();
			ImmutableList<PodUpdate> moreUpdates = fetchMoreUpdatesResult.getPodUpdates();
			ImmutableList<PodUpdate> mergedUpdatesList = PodUpdatesCollection.mergeUpdateLists(podUpdatesList.getUpdates(), moreUpdates);
			podUpdatesList = new PodUpdatesCollection(podId, mergedUpdatesList);
			updatePod();
			reportPodViewAnalyticsEvent();
		}
	}

	/**
	 * Authentication failures take the same silent-login path as a failed fetch. Otherwise the
	 * existing data is pushed to the tabs again.
	 */
	private void afterFetchMoreUpdatesError(ServiceException serviceException) {

		if (serviceException.getErrorCode() == ErrorCode.HTTP_400_AUTHENTICATION) {
			Intent intent = new Intent(this, SilentLoginActivity.class);
			intent.putExtra("return_uri", "content://sylaza.com/pod/" + podId);
			startActivity(intent);
			finish();
		} else if (podSummary != null && podUpdatesList != null) {
			updatePod();
			reportPodViewAnalyticsEvent();
		}
	}

	/**
	 * Pushes the data into every tab captured so far; tabs never shown receive it in onTabChanged
	 * instead. The title bar line dereferences podSummary, so callers set it first.
	 */
	private void updatePod() {
		// Basic pod summary-level data
		titlebar.setTitle(podDisplayLogic.getPodNameForPodTitlebar(podSummary));

		// Now, update all applicable tabs
		if (podViewUpdateActivity != null) {
			podViewUpdateActivity.updateList(podUpdatesList.getUpdates());
		}

		if (podViewMembersActivityTab != null) {
			podViewMembersActivityTab.updateList(podSummary);
		}

		if (podViewDetailsActivityTab != null) {
			podViewDetailsActivityTab.updateDetails(podSummary);
		}
		
		if (podViewMapActivityTab != null) {
			podViewMapActivityTab.updateMap(podSummary, podUpdatesList.getUpdates());
		}
	}

	/**
	 * A save request is ignored while another save is still running.
	 */
	void saveDetails(ModifyPodParams params) {
		if (saveDetailsOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
			Bundle apiCallParams = new Bundle();
			apiCallParams.putParcelable("modifyPodParams", params);
			saveDetailsOperation.start("modify_pod", apiCallParams);
		}
	}

	/**
	 * Takes the summary from dataCache rather than from the operation result, tells the details
	 * tab the save finished, and then forces a server refresh.
	 */
	private void afterSaveDetailsSuccess(OperationResult operationResult) {
		podSummary = dataCache.getPodSummaryById(podId);
		podViewDetailsActivityTab.onSaveSucceeded();
		updatePod();
		reportPodViewAnalyticsEvent();
		needToHitServer = true;
		refreshData();
	}

	/**
	 * Only shows an error dialog; the details tab is not told the save failed.
	 */
	private void afterSaveDetailsError(ServiceException serviceException) {
		Resources resources = getResources();
		String title = resources.getString(R.string.app_error_dialog_title);
		String message = resources.getString(R.string.pod_view_save_details_failure);
		Dialogs.showErrorDialog(this, title, message);
	}

	/**
	 * With unsaved detail edits, switches to the "details" tab and lets it ask about saving.
	 * Otherwise the whole activity finishes.
	 */
	void onChildBackPressed() {
		if (podViewDetailsActivityTab != null && podViewDetailsActivityTab.isDirty()) {
			// If the details are dirty, navigate back to details and check if we should save before navigating away from the activity.
			getTabHost().setCurrentTabByTag("details");
			podViewDetailsActivityTab.checkShouldSaveBeforeNavigateAway();
		} else {
			finish();
		}
	}

	/**
	 * Uses the new height h only to detect a change in the hide decision. The actual recompute is
	 * posted to run after the current layout pass, where it measures the TabHost itself.
	 */
	void onSizeChanged(int w, int h, int oldw, int oldh) {
		// We toggle the visibility of the tabs s/t when the compose box takes
		// up much of the space, we don't show both the compose box and the tabs.

		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity != null && activity instanceof PodViewUpdateActivityTab) {
			PodViewUpdateActivityTab podViewUpdateActivityTab = (PodViewUpdateActivityTab) activity;
			int composeViewHeight = podViewUpdateActivityTab.getComposeViewHeight();
			boolean shouldHideTabs = shouldHideTabs(h, composeViewHeight);
			if (shouldHideTabs != tabsHidden) {
				// Toggle the tabs state after the current layout pass, one way or the other.
				Window window = getWindow();
				View decor = window.getDecorView();
				decor.post(new Runnable() {
					@Override
					public void run() {
						maybeAdjustHowExpandedModeIsDone();
					}
				});
			}
		}

	}

	/**
	 * Storing the mode before recomputing matters, because shouldHideTabs reads the field.
	 */
	void setComposeExpandMode(ExpandableShrinkableView.Mode composeMode) {
		this.composeMode = composeMode;
		maybeAdjustHowExpandedModeIsDone();
	}

	private void maybeAdjustHowExpandedModeIsDone() {
		// Tabs are hidden while compose is not shrunk and the available height
		// is less than three times the compose view height.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		// Acts only while the updates tab is current; on other tabs tabsHidden keeps its value.
		if (activity != null && activity instanceof PodViewUpdateActivityTab) {
			PodViewUpdateActivityTab podViewUpdateActivityTab = (PodViewUpdateActivityTab) activity;
			TabHost tabHost = getTabHost(); 
			int h = tabHost.getHeight(); // Approximate as the height of the TabHost
			int composeViewHeight = podViewUpdateActivityTab.getComposeViewHeight();
			tabsHidden = shouldHideTabs(h, composeViewHeight);
			updateButtonTabsAndToolbarButtons();
		}
	}

	/**
	 * With h of 400 and a compose height of 150, 400 is below 450, so the tabs hide if compose is
	 * not SHRUNK. A SHRUNK compose never hides them.
	 */
	private boolean shouldHideTabs(int h, int composeViewHeight) {
		return (h < composeViewHeight * 3) && composeMode != ExpandableShrinkableView.Mode.SHRUNK;
	}

	/**
	 * The map and details tabs, and a state with no current activity, get an empty button list.
	 * The tab bar visibility simply follows tabsHidden.
	 */
	private void updateButtonTabsAndToolbarButtons() {
		Activity activity = getLocalActivityManager().getCurrentActivity();
		List<TitleBarButtonSpec> buttonSpecs = ImmutableList.of();
		if (activity != null) {
			if (activity instanceof PodViewUpdateActivityTab) {
				if (composeMode == ExpandableShrinkableView.Mode.SHRUNK) {
					buttonSpecs = updateActivityTitleBarComposeCollapsedSpecs;
				} else {
					buttonSpecs = updateActivityTitleBarComposeExpandedSpecs;
				}
			} else if (activity instanceof PodViewMembersActivityTab) {
				buttonSpecs = memberActivityTitleBarSpecs;
			}
		}
		titlebar.setButtonSpecs(buttonSpecs);
		tabsContainer.setVisibility(tabsHidden ? View.GONE :View.VISIBLE);
	}

	/**
	 * A value of -1 marks an unknown count. This runs after each redraw with data, so every cache
	 * hit, fetch or merge reports one event to belugaFlurry.
	 */
	private void reportPodViewAnalyticsEvent() {
		int totalUpdates = (podSummary != null) ? podSummary.getUpdateCount()
				: -1;
		int loadedUpdates = (podUpdatesList != null) ? podUpdatesList
				.getUpdates().size() : -1;
		
		belugaFlurry.reportPodViewEvent(totalUpdates, loadedUpdates);
	}
}
