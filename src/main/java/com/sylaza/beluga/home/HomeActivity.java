/*
 * Hosts the signed-in home screen, a tab host with a pod list, an all-contacts list and a news
 * feed, and feeds each tab from data held in this activity. onResume shows cached pod summaries,
 * or starts a fetch whose freshness depends on whether the launch came from a notification. A
 * finished pod fetch may trigger a contact load, and either completion runs updateListAdapter,
 * which creates the tabs once and pushes the current lists into whichever tabs have been visited.
 * Contacts are merged and clustered, ranked in two passes and capped, then filtered to users
 * without an existing one-on-one pod for the pod list tab.
 */
package com.sylaza.beluga.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaTabActivity;
import com.sylaza.beluga.activity.HostedTabActivity;
import com.sylaza.beluga.app.BelugaApplication;
import com.sylaza.beluga.app.VersionUpgradeManager;
import com.sylaza.beluga.app.VersionUpgradePromoView;
import com.sylaza.beluga.auth.SilentLoginActivity;
import com.sylaza.beluga.auth.StartScreenActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.EmptyListViewItem;
import com.sylaza.beluga.common.NotificationPane;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.common.TitleBarButtonSpec;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactsClustererResult;
import com.sylaza.beluga.contacts.tab.AllContactsActivityTab;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.database.GetSetContactsPeriodicRunner;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.news.NewsFeedActivityTab;
import com.sylaza.beluga.notify.BelugaNotificationManager;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.ops.TitlebarProgressProgressIndicator;
import com.sylaza.beluga.podlist.PodListActivityTab;
import com.sylaza.beluga.podlist.TellFriendsActivity;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.prefs.BelugaRootPreferenceActivity;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsParamsBuilder;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.tabs.TabIndicatorView;
import com.sylaza.beluga.tabs.TabIndicatorViewFactory;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import roboguice.inject.InjectView;

/**
 * Tab-hosting home activity; the three service operations it owns are wired in onActivityCreate,
 * saved and restored with the instance state, and detached in onDestroy.
 */
@SuppressWarnings("deprecation")
public class HomeActivity extends BelugaTabActivity {
    private static final String TAG = "HomeActivity";

    /**
     * Three minutes; ensureBelugaContactsLoaded skips any reload while the last contact load is
     * younger than this.
     */
    private static final int STALE_CONTACTS_MS = 180000;
    private static final int TITLEBAR_BUTTON_ID_REFRESH = 1;
    /**
     * Test switches read by sortAndCapContacts: one makes it return an empty list, the other stops
     * its first pass early.
     */
    private static boolean TESTING_NO_CONTACTS = false;
    private static boolean TESTING_FEW_BELUGA_CONTACTS = false;

    /**
     * These tab references are only set in onTabChanged, so a tab that has never been shown
     * receives no data from updateTabData.
     */
    private AllContactsActivityTab allContactsActivityTab;
    private PodListActivityTab podListActivityTab;
    private NewsFeedActivityTab newsFeedActivityTab;
    /**
     * The hosted activity of the current tab, kept so the next tab change can send it
     * onTabDeactivate.
     */
    private Activity activeActivity;


    @Inject private BelugaApplication app;
    /**
     * Each operation gets its completion listener and progress indicator in onActivityCreate and
     * is started by name with a Bundle of parameters.
     */
    @Inject private BelugaServiceOperation loadPodsUiOperation;
    @Inject private BelugaServiceOperation getMergedContactsUiOperation;
    @Inject private BelugaServiceOperation logoutOperation;
    @Inject private DataCache dataCache;
    @Inject private BelugaNotificationManager notificationManager;
    @Inject private VersionUpgradeManager versionUpgradeManager;
    @Inject private BelugaFlurry belugaFlurry;
    @Inject private TabIndicatorViewFactory podViewTabIndicatorFactory;
    @Inject private GetSetContactsPeriodicRunner getSetContactsPeriodicRunner;
    @Inject private BelugaSessionLog belugaSessionLog;

    @InjectView(R.id.home_titlebar) private TitleBar titlebar;
    @InjectView(R.id.home_empty_item) private EmptyListViewItem emptyItem;
    @InjectView(R.id.home_notification_pane) private NotificationPane notificationPane;
    @InjectView(R.id.home_version_upgrade_promo) private VersionUpgradePromoView versionUpgradePromoView;
    @InjectView(android.R.id.tabcontent) private View tabContent;
    @InjectView(R.id.home_tabs_container) private View tabsContainer;

    /**
     * Set when the activity is resumed from a notification; it forces a server check even if the
     * cache answered the first fetch.
     */
    private boolean needToHitServer;
    /**
     * Tells reportPodListAnalyticsEvent whether contactsForLists holds real data or only its empty
     * initial value.
     */
    private boolean contactsForListsLoaded;

    // PodList tab state
    private ImmutableList<PodSummary> podSummaries = ImmutableList.of();
    /**
     * All clusters from the last merged-contacts result, unranked; this is what the all-contacts
     * tab shows.
     */
    private ImmutableList<ContactCluster> contactClusters = ImmutableList.of();
    /**
     * Ranked and capped contacts built by sortAndCapContacts, the input to
     * filterAndSortContactsUsingBeluga.
     */
    private ImmutableList<Contact> contactsForLists = ImmutableList.of();
    /**
     * Derived list for the pod list tab; null means stale, and updateListAdapter rebuilds it
     * whenever pods or contacts change.
     */
    private ImmutableList<Contact> contactsUsingBeluga;

    private boolean podSummariesLoaded;
    private boolean tabsInitialized;
    /**
     * Tag of the selected tab; survives recreation through the saved instance state and is applied
     * in ensureTabs.
     */
    private String activeTab;

    private BroadcastReceiver updatesBroadcastReceiver;
    /**
     * Holds only the refresh button, whose id is matched in the title bar listener.
     */
    private List<TitleBarButtonSpec> updateActivityTitleBarSpecs;
    private boolean landscapeOrientation;
    /**
     * Null until ensureTabs runs, so updateNewsTabBadge does nothing before the tabs exist.
     */
    private TabIndicatorView newsTabIndicator;

    /**
     * Zero at start, so the first ensureBelugaContactsLoaded call always passes the staleness
     * check.
     */
    private long contactsLoadedTime;


    /**
     * Soft limit on the pod list tab's contacts; contacts flagged as new Beluga users may go past
     * it.
     */
    private static final int MAX_CONTACTS_TO_SHOW = 30;
    /**
     * Hard limit, 60, that applies even to new users.
     */
    private static final int MAX_CONTACTS_TO_SHOW_IF_NEW = 2 * MAX_CONTACTS_TO_SHOW;
    /**
     * Maximum number of contacts sortAndCapContacts keeps across both of its passes.
     */
    private static final int MAX_CONTACTS_IN_UNFILTERED_LIST = 200;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit window pixel format once the window exists.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {
        super.onBeforeActivityCreate(savedInstanceState);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // Chooses the layout by the display's shape at creation; a square display counts as
        // landscape, and landscapeOrientation also decides the tab indicator style.
        if (display.getWidth() < display.getHeight()) {
            landscapeOrientation = false;
            setContentView(R.layout.home_potrait);
        } else {
            landscapeOrientation = true;
            setContentView(R.layout.home_landscape);
        }
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sylaza.beluga.ACTION_POD_UPDATES_FOR_UI");
        // When a pod-updates broadcast arrives, pods are reloaded with a server check; the
        // receiver is unregistered in onDestroy.
        updatesBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadPods(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
            }
        };
        registerReceiver(updatesBroadcastReceiver, intentFilter);
        // The refresh button is swapped for a progress bar while an operation that uses the title
        // bar indicator is running.
        TitleBarButtonSpec refreshButtonSpec = TitleBarButtonSpec.newBuilder()
                .setId(TITLEBAR_BUTTON_ID_REFRESH)
                .setDrawable(getResources().getDrawable(R.drawable.refresh))
                .setReplaceWithProgressBar(true)
                .build();
        updateActivityTitleBarSpecs = ImmutableList.of(refreshButtonSpec);
        titlebar.setButtonSpecs(updateActivityTitleBarSpecs);
        titlebar.setOnToolbarButtonListener(
                new TitleBar.OnToolbarButtonListener() {
                    @Override
                    public void onButtonClicked(TitleBar view, TitleBarButtonSpec buttonSpec) {
                        if (buttonSpec.getId() == TITLEBAR_BUTTON_ID_REFRESH) {
                            onRefresh();
                        }
                    }
                }
        );

        // Each listener resets its operation before handing off, because the handler may restart
        // the same operation through loadPods, which refuses to start while one is running.
        loadPodsUiOperation.setOnCompletedListener(
                new BelugaServiceOperation.OnCompletedListener() {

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
                }
        );
        loadPodsUiOperation.setOperationProgressIndicator(
                new TitlebarProgressProgressIndicator(titlebar));

        getMergedContactsUiOperation.setOnCompletedListener(
                new BelugaServiceOperation.OnCompletedListener() {
                    @Override
                    public void onSucceeded(OperationResult result) {
                        getMergedContactsUiOperation.reset();
                        onGetMergedContactsSucceeded(result);
                    }

                    @Override
                    public void onFailed(ServiceException ex) {
                        getMergedContactsUiOperation.reset();
                        onGetMergedContactsError(ex);
                    }
                }
        );
        getMergedContactsUiOperation.setOperationProgressIndicator(
                new TitlebarProgressProgressIndicator(titlebar));

        // Logout success and logout failure both lead to the start screen, so the user is taken
        // out of this activity either way.
        logoutOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
            @Override
            public void onSucceeded(OperationResult result) {
                logoutOperation.reset();
                onLogoutSuccess();
            }

            @Override
            public void onFailed(ServiceException ex) {
                logoutOperation.reset();
                onLogoutError(ex);
            }
        });
        // A progress dialog, unlike the title bar spinner used for the two loading operations.
        logoutOperation.setOperationProgressIndicator(
                new DialogBasedProgressIndicator(this, "Logging out..."));

        // Dismissing the promo re-evaluates whether it should still be visible.
        versionUpgradePromoView.setOnDismissListener(
                new VersionUpgradePromoView.OnDismissListener() {
                    @Override
                    public void onDismissed() {
                        updateVersionState();
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null only if onActivityCreate never reached the registration.
        if (updatesBroadcastReceiver != null) {
            unregisterReceiver(updatesBroadcastReceiver);
        }

        // Listeners are cleared so that a completion arriving after destruction does not call back
        // into this activity's views.
        loadPodsUiOperation.setOnCompletedListener(null);
        loadPodsUiOperation.onActivityDestroyed();
        logoutOperation.setOnCompletedListener(null);
        logoutOperation.onActivityDestroyed();
        getMergedContactsUiOperation.setOnCompletedListener(null);
        getMergedContactsUiOperation.onActivityDestroyed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A launch from a notification clears the shown notifications and sets needToHitServer.
        Intent intent = getIntent();
        boolean fromNotification
                = intent.getBooleanExtra("from_notification", false);
        // The intent survives across resumes, so the extra is removed to stop the same launch from
        // triggering a server check every time.
        if (fromNotification) {
            // Remove the extra so that we don't reprocess next time
            intent.removeExtra("from_notification");

            notificationManager.clearNotifications();
            needToHitServer = true;
        }

        // Ensure that contacts are set
        getSetContactsPeriodicRunner.ensureContactsAsSoonAsPossible();

        // Populate the UI with cached data (if available)
        if (dataCache.arePodSummariesLoaded()) {
            // Clearing contactsUsingBeluga makes updateListAdapter rebuild it against the newly
            // set pod summaries.
            podSummaries = dataCache.getPodSummaries();
            podSummariesLoaded = true;
            contactsUsingBeluga = null;

            // Opened from a notification: always ask the server for new data
            if (needToHitServer) {
                loadPods(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
                needToHitServer = false;
            } else {
                if (!dataCache.arePodSummariesUpToDate()) {
                    loadPods(DataFreshnessParam.PREFER_CACHE_IF_UP_TO_DATE);
                } else {
                    // Pods are up to date but we may still need data for the contacts list
                    ensureBelugaContactsLoaded();
                }
            }
            // Runs after the loading decision so it can see whether an operation is now running;
            // when contacts came from the cache, they were applied synchronously just before.
            updateListAdapter();
            updateVersionState();
            reportPodListAnalyticsEvent();
        } else {
            // Nothing cached in memory yet; stale data is acceptable for a first load
            loadPods(DataFreshnessParam.STALE_DATA_OKAY);
        }

        // Reached in both branches, so the promo and news badge are refreshed even when nothing
        // was cached.
        updateVersionState();
        updateNewsTabBadge();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onRestoreInstanceState.
        outState.putParcelable(
                "loadPodsUiOperation",
                loadPodsUiOperation.onSaveInstanceState());
        outState.putParcelable(
                "getMergedContactsUiOperation",
                getMergedContactsUiOperation.onSaveInstanceState());
        outState.putParcelable(
                "logoutOperation",
                logoutOperation.onSaveInstanceState());
        outState.putString("activeTab", activeTab);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        // Restores each operation's saved state and the selected tab, which ensureTabs applies
        // when the tabs are first built.
        loadPodsUiOperation.onRestoreInstanceState(
                inState.getParcelable("loadPodsUiOperation"));
        getMergedContactsUiOperation.onRestoreInstanceState(
                inState.getParcelable("getMergedContactsUiOperation"));
        logoutOperation.onRestoreInstanceState(
                inState.getParcelable("logoutOperation"));
        activeTab = inState.getString("activeTab");
    }

    /**
     * Creates the tabs the first time there is data ready to show in them.
     */
    private void ensureTabs() {
        // Runs once; later data updates reach the tabs only through updateTabData and
        // onTabChanged.
        if (tabsInitialized) {
            return;
        }

        // Do some initialization that we only want to run once
        final TabHost tabHost = getTabHost();

        Intent intent = getIntent();
        TabHost.TabSpec tabSpec;
        Intent tabIntent;

        // Tabs are added in the fixed order pods, allcontacts, news, which gives them indices 0, 1
        // and 2 for setCurrentTab below; each child gets the launch intent's data URI.
        tabIntent = new Intent(HomeActivity.this, PodListActivityTab.class);
        tabIntent.setData(intent.getData());
        tabSpec = tabHost.newTabSpec("pods")
                .setIndicator(podViewTabIndicatorFactory.createIndicator(
                        R.string.home_tab_pods_title,
                        R.drawable.messages_b_s1,
                        landscapeOrientation))
                .setContent(tabIntent);
        tabHost.addTab(tabSpec);

        tabIntent = new Intent(HomeActivity.this, AllContactsActivityTab.class);
        tabIntent.setData(intent.getData());
        tabSpec = tabHost.newTabSpec("allcontacts")
                .setIndicator(podViewTabIndicatorFactory.createIndicator(
                        R.string.home_tab_all_contacts_title,
                        R.drawable.members_b_s1,
                        landscapeOrientation))
                .setContent(tabIntent);
        tabHost.addTab(tabSpec);
        
        tabIntent = new Intent(HomeActivity.this, NewsFeedActivityTab.class);
        tabIntent.setData(intent.getData());
        // The news indicator is kept in a field so its badge count can be updated later.
        newsTabIndicator = podViewTabIndicatorFactory.createIndicator(
                R.string.home_tab_newsfeed_title,
                R.drawable.news_b_s1,
                landscapeOrientation);
        tabSpec = tabHost.newTabSpec("news")
                .setIndicator(newsTabIndicator)
                .setContent(tabIntent);
        tabHost.addTab(tabSpec);

        updateNewsTabBadge();

        // Hides the loading placeholder and reveals the tab area that replaces it.
        emptyItem.setMessage("");
        emptyItem.setVisibility(View.GONE);
        emptyItem.enableProgress(false);

        tabContent.setVisibility(View.VISIBLE);
        tabsContainer.setVisibility(View.VISIBLE);

        // Tab choice: a restored tag wins; otherwise pods if any non-welcome pod exists, contacts
        // if only clusters exist, else pods. For example, a new user with only a welcome pod and
        // some contacts lands on the allcontacts tab.
        boolean hasContacts = contactClusters != null && !contactClusters.isEmpty();

        if (activeTab != null) {
            tabHost.setCurrentTabByTag(activeTab);
        } else if (hasNonWelcomePods()) {
            tabHost.setCurrentTab(0);
        } else if (hasContacts) {
            tabHost.setCurrentTab(1);
        } else {
            // Default to the Pod List
            tabHost.setCurrentTab(0);
        }

        if (landscapeOrientation) {
            // In landscape the tab widget is stacked vertically.
            getTabWidget().setOrientation(LinearLayout.VERTICAL);
        }

        // The listener is attached after the initial selection, so that selection does not reach
        // onTabChanged through it; the explicit call below covers it.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                HomeActivity.this.onTabChanged(tabId);
            }
        });

        // Set before the call below so that nothing reached from it can repeat this setup.
        tabsInitialized = true;
        
        // Notify the initially selected tab
        onTabChanged(tabHost.getCurrentTabTag());
    }

    /**
     * Subclass HostedTabActivity for the interface that lets us send events to the
     * child hosted activity when it is being switched to/from as a tab.
     *
     * @param tabId Tag of the tab being switched to
     */
    private void onTabChanged(String tabId) {
        // Deactivates the previous tab's activity, records the new tab, and reads the new current
        // activity from the local activity manager.
        if (activeActivity != null &&
                activeActivity instanceof HostedTabActivity) {
            HostedTabActivity activity = (HostedTabActivity) activeActivity;
            activity.onTabDeactivate();
        }
        this.activeTab = tabId;
        this.activeActivity = getLocalActivityManager().getCurrentActivity();

        // Keeps a reference to the newly shown tab so updateTabData can reach it, pushes the
        // current data to it at once, and clears the content frame's foreground drawable.
        if (activeActivity != null) {
            if (activeActivity instanceof PodListActivityTab) {
                podListActivityTab = (PodListActivityTab) activeActivity;
                podListActivityTab.updateList(podSummaries, contactsUsingBeluga);
            } else if (activeActivity instanceof AllContactsActivityTab) {
                allContactsActivityTab = (AllContactsActivityTab) activeActivity;
                allContactsActivityTab.updateList(contactClusters);
            } else if (activeActivity instanceof NewsFeedActivityTab) {
                newsFeedActivityTab = (NewsFeedActivityTab) activeActivity;
            }

            ((FrameLayout) activeActivity.findViewById(android.R.id.content)).setForeground(null);
        }

        // Activation comes after the data push, so the tab starts with current lists.
        if (activeActivity != null &&
                activeActivity instanceof HostedTabActivity) {
            HostedTabActivity activity = (HostedTabActivity) activeActivity;
            activity.onTabActivate();
        }

        // Refreshed on every switch, including to and from the news tab.
        updateNewsTabBadge();
    }

    /**
     * Pushes the current pod and contact data to the tabs visited so far; the news tab gets
     * nothing here.
     */
    private void updateTabData() {
        if (podListActivityTab != null) {
            podListActivityTab.updateList(podSummaries, contactsUsingBeluga);
        }

        // Pass the whole contacts list to the other tabs
        if (allContactsActivityTab != null) {
            allContactsActivityTab.updateList(contactClusters);
        }
    }

    private void onRefresh() {
        // On the news tab, only news is reloaded; on any other tab, or before the news tab has
        // been shown, pods are reloaded.
        if ("news".equals(activeTab) && newsFeedActivityTab != null) {
            newsFeedActivityTab.loadNews(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
        } else {
            loadPods(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
        }
    }

    private void loadPods(DataFreshnessParam dataFreshness) {
        // A call made while a fetch is running is dropped with its freshness setting, so a
        // pod-updates broadcast arriving mid-fetch does not queue another fetch.
        if (!loadPodsUiOperation.isRunning()) {
            FetchPodsParams params = new FetchPodsParamsBuilder()
                    .setDataFreshness(dataFreshness)
                    .build();
            Bundle operationData = new Bundle();
            operationData.putParcelable("fetchPodsParams", params);
            loadPodsUiOperation.start(
                    "fetch_pods", operationData);
            // Shows the loading message and spinner; they stay visible only until ensureTabs hides
            // this placeholder.
            emptyItem.setMessage(getResources().getString(R.string.pod_list_loading));
            emptyItem.enableProgress(true);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // User is interacting with the app, so clear notifications
        notificationManager.clearNotifications();
    }

    private void logout() {
        if (!logoutOperation.isRunning()) {
            // Ignored while a logout is already in progress; it takes no parameters.
            logoutOperation.start("logout", null);
        }
    }

    private void gotoHomeActivityAndFinish() {
        // Opens the start screen and finishes this activity so it is no longer on the back stack.
        Intent i = new Intent(this, StartScreenActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pod_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Menu ids come from R.menu.pod_list_menu; unknown items go to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                onRefresh();
                handled = true;
                break;

            case R.id.new_pod:
                gotoCreatePodActivity();
                handled = true;
                break;

            case R.id.preferences:
                gotoPreferences();
                handled = true;
                break;

            case R.id.logout:
                logout();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void onLogoutSuccess() {
        // Logout success and failure lead to the same screen.
        gotoHomeActivityAndFinish();
    }

    private void onLogoutError(Exception ex) {
        gotoHomeActivityAndFinish();
    }

    private void onFetchPodsSucceeded(OperationResult result) {
        FetchPodsResult fetchResult =
                (FetchPodsResult) result.getResultDataParcelable();
        // New pod summaries invalidate the derived contact list.
        podSummaries = fetchResult.getPodSummaries();
        podSummariesLoaded = true;
        contactsUsingBeluga = null;

        DataFreshnessResult freshness = fetchResult.getFreshness();

        // Freshness rules: after a notification, anything not from the server triggers a server
        // check; a stale cache hit triggers one too; otherwise contacts are loaded. For example, a
        // STALE_DATA_OKAY first load answered from a stale cache shows that data now and then asks
        // the server.
        if (needToHitServer && freshness != DataFreshnessResult.FROM_SERVER) {
            // We wanted fresh data for some reason but didn't get it... try again
            loadPods(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
        } else if (freshness == DataFreshnessResult.FROM_CACHE_STALE) {
            loadPods(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA);
        } else {
            // Pod data is fresh enough, so make sure the contacts list is loaded too.
            ensureBelugaContactsLoaded();
        }

        // Clears any earlier failure message, since data has now arrived.
        notificationPane.clearMessage();
        updateListAdapter();
        updateVersionState();
        reportPodListAnalyticsEvent();
    }

    private void onFetchPodsError(ServiceException ex) {
        // An authentication failure hands over to silent login and closes this screen; any other
        // error keeps whatever pods are already shown.
        if (ex.getErrorCode() == ErrorCode.HTTP_400_AUTHENTICATION) {
            // Silently attempt log-in again
            Intent intent = new Intent(this, SilentLoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Removes the loading message and spinner from the placeholder.
            emptyItem.setMessage(null);
            emptyItem.enableProgress(false);
            if (podSummariesLoaded) {
                // Show the cached data (which while slightly out of date is the best
                // that we have)
                notificationPane.setMessage("Failed to load pods. Showing cached data");
            } else {
                // No cached data to fall back to
                notificationPane.setMessage("Failed to load pods.");
            }
        }
    }

    private void updateListAdapter() {
        // Filter contacts using availability of pods
        if (contactsUsingBeluga == null) {
            // Rebuilt only after pods or contacts have changed, since every such change sets
            // contactsUsingBeluga to null.
            contactsUsingBeluga = filterAndSortContactsUsingBeluga(contactsForLists);
        }

        // If we haven't been able to load pods (or they do not exist),
        // then don't show the tabs and list until we have something to show.
        if (hasNonWelcomePods()) {
            // With real pods there is something to show, so tabs are created even while contacts
            // are still loading.
            ensureTabs();
            updateTabData();
        } else {
            // Wait until neither pods nor contacts are still loading before showing tabs
            if (loadPodsUiOperation.isRunning() ||
                    getMergedContactsUiOperation.isRunning()) {
                // Without non-welcome pods, the loading placeholder stays up until both fetches
                // finish, so an empty tab is not shown too early.
                return;
            }
            ensureTabs();
            updateTabData();
        }
    }

    private boolean hasNonWelcomePods() {
        // Pods flagged as welcome pods do not count; an empty list or welcome pods only give
        // false.
        if (!podSummaries.isEmpty()) {
            for (PodSummary summary : podSummaries) {
                if (!summary.getIsWelcomePod()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void reportPodListAnalyticsEvent() {
        // Minus one marks data that has not loaded yet.
        int totalPods = podSummariesLoaded
                ? podSummaries.size()
                : -1;
        int totalContacts = contactsForListsLoaded
                ? contactsForLists.size()
                : -1;
        int updatedPods = -1;
        if (podSummariesLoaded) {
            updatedPods = 0;
            for (PodSummary summary : podSummaries) {
                // A pod counts as updated when the last read index is behind the newest update
                // index. For example, an update count of 5 makes 4 the newest index, so a last
                // read index of 3 counts and 4 does not.
                boolean newUpdate = dataCache.getLastReadIndex(summary.getId()) <
                        summary.getUpdateCount() - 1;
                if (newUpdate) {
                    updatedPods += 1;
                }
            }
        }
        boolean isLoadingPods = loadPodsUiOperation.isRunning();
        boolean isLoadingContacts = getMergedContactsUiOperation.isRunning();

        // The same figures go to the analytics service and, under short keys, to the session log.
        belugaFlurry.reportPodListEvent(totalPods, totalContacts, updatedPods,
                isLoadingPods, isLoadingContacts);

        // Log same event (with fewer details) for session debugging.
        belugaSessionLog.reportEvent(
                "POD_LIST",
                ImmutableMap.of(
                        "tp", Integer.toString(totalPods),
                        "tc", Integer.toString(totalContacts),
                        "up", Integer.toString(updatedPods),
                        "lp", isLoadingPods ? "1" : "0",
                        "lc", isLoadingContacts ? "1" : "0"
                ));
    }

    private void ensureBelugaContactsLoaded() {
        long now = System.currentTimeMillis();
        // Skips a reload while the last successful load is under three minutes old. For example,
        // with a load at 10:00:00, calls before 10:03:00 return here.
        if (now - contactsLoadedTime < STALE_CONTACTS_MS) {
            return;
        }
        // Only one merged-contacts fetch runs at a time; contactsLoadedTime is set only on
        // success, so calls after a failure try again.
        if (getMergedContactsUiOperation.isRunning()) {
            return;
        }

        // These parameters double as the cache key below, so a change to them also changes which
        // cached result is found.
        GetMergedContactsParams getMergedContactsParams = GetMergedContactsParams.newBuilder()
                .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_VISIBLE_GROUP)
                .setBelugaFilter(GetAllBelugaContactsParams.BELUGA_CONTACTS)
                .setMaxPhoneContactsToReturn(1000)
                .setClusteringEnabled(true)
                .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL)
                .setBestEffort(false)
                .build();

        // Use the cached result if there is one, otherwise fetch it
        GetContactsResult result
                = dataCache.getCachedMergedContactResult(getMergedContactsParams);
        // A cache hit is applied synchronously without calling updateListAdapter; both callers run
        // it afterwards. A miss starts the asynchronous fetch, which calls it on completion.
        if (result != null) {
            contactClusters = result.getClusters().getClusters();
            contactsForLists = sortAndCapContacts(result);
            contactsForListsLoaded = true;
            contactsUsingBeluga = null;
            contactsLoadedTime = System.currentTimeMillis();
        } else {
            Bundle operationData = new Bundle();
            operationData.putParcelable("getMergedContactsParams", getMergedContactsParams);
            getMergedContactsUiOperation.start(
                    "get_merged_contacts", operationData);
        }
    }

    private void onGetMergedContactsSucceeded(OperationResult result) {
        GetContactsResult getResult
                = (GetContactsResult) result.getResultDataParcelable();
        // Same state updates as a cache hit, followed by the UI refresh the cache path leaves to
        // its caller.
        contactClusters = getResult.getClusters().getClusters();
        contactsForLists = sortAndCapContacts(getResult);
        contactsForListsLoaded = true;
        contactsUsingBeluga = null;
        contactsLoadedTime = System.currentTimeMillis();
        updateListAdapter();
        updateVersionState();
        reportPodListAnalyticsEvent();
    }

    private ImmutableList<Contact> sortAndCapContacts(GetContactsResult getResult) {
        // Two passes over the clusters share one counter i: first by Beluga score, then a backfill
        // by weighting, stopping at 200 contacts in total.
        if (!TESTING_NO_CONTACTS) {
            ContactsClustererResult clustererResult = getResult.getClusters();
            // Use a LinkedHashSet for O(1) contains operation (we lookup for uniqueness)
            // but also preserve the order.
            LinkedHashSet<Contact> contacts = Sets.newLinkedHashSet();
            // Keep track of the clusters added in the first pass
            Set<ContactCluster> addedClusters = Sets.newHashSetWithExpectedSize(MAX_CONTACTS_IN_UNFILTERED_LIST);

            // Primarily sort by beluga score
            List<ContactCluster> clusters = Lists.newArrayList(clustererResult.getClusters());
            // Because of this comparator, new users come first regardless of score, and the rest
            // follow in descending Beluga score. The score-0 check below skips unscored clusters
            // in either group.
            Collections.sort(clusters, new ContactClusterComparatorByBelugaScore());
            
            // Counts only contacts actually added, so skipped clusters and duplicate contacts use
            // up none of the cap.
            int i = 0;
            for (ContactCluster cluster : clusters) {
                // With the few-contacts test switch on, the first pass stops once 11 contacts have
                // been added.
                if (i >= MAX_CONTACTS_IN_UNFILTERED_LIST
                        || (TESTING_FEW_BELUGA_CONTACTS && i > 10)) {
                    break;
                }

                // Drops the signed-in user's own cluster and clusters whose Beluga identifier ends
                // with the excluded domain.
                if (isIgnorableCluster(cluster)) {
                    continue;
                }

                if (cluster.getClusterScore() == 0) {
                    // Not a cluster that we are interested in
                    continue;
                }

                // A cluster with neither a Beluga contact nor a favorite contact that has a phone
                // number adds nothing.
                Contact addContact = getContactToAdd(cluster);
                if (addContact != null) {
                    // Only a contact not seen before marks its cluster as added, which lets the
                    // backfill pass skip that cluster.
                    if (contacts.add(addContact)) {
                        addedClusters.add(cluster);
                        i++;
                    }
                }
            }
            
            // Backfill runs only if the first pass left room. For example, 150 scored contacts
            // leave up to 50 places for weighted ones.
            if (i < MAX_CONTACTS_IN_UNFILTERED_LIST) {
                // Then backfill with most weighted contacts not already added
                clusters = Lists.newArrayList(clustererResult.getClusters());
                Collections.sort(clusters, new ContactClusterComparatorByAndroidWeight());
                for (ContactCluster cluster : clusters) {
                    if (i >= MAX_CONTACTS_IN_UNFILTERED_LIST) {
                        break;
                    }
                    if (isIgnorableCluster(cluster)) {
                        continue;
                    }
                    
                    // A cluster whose contact was a duplicate in the first pass is not in this
                    // set; the LinkedHashSet still rejects that contact here.
                    if (addedClusters.contains(cluster)) {
                        // This cluster was already added
                        continue;
                    }
                    
                    // The list is sorted by descending weighting within each new/not-new group, so
                    // a zero weighting is skipped without ending the walk.
                    if (cluster.getClusterWeighting() == 0) {
                        // Not a weighted cluster
                        continue;
                    }

                    // Same selection rule as the first pass, and again only new contacts advance
                    // the count.
                    Contact addContact = getContactToAdd(cluster);
                    if (addContact != null) {
                        if (contacts.add(addContact)) {
                            i++;
                        }
                    }
                }
            }
            
            // Insertion order is kept: scored contacts first, then backfilled ones.
            return ImmutableList.copyOf(contacts);
        }
        return ImmutableList.of();
    }

    /**
     * Prefers the cluster's Beluga contact; otherwise takes the favorite contact, but only when it
     * has a primary phone number; otherwise returns null.
     */
    private Contact getContactToAdd(ContactCluster cluster) {
        Contact addContact = null;
        Contact belugaContact = cluster.getBelugaContact();
        if (belugaContact == null) {
            Contact favoriteContact = cluster.getFavoriteContact();
            if (favoriteContact != null
                    && favoriteContact.getPrimaryPhone() != null) {
                addContact = favoriteContact;
            }
        } else {
            addContact = belugaContact;
        }
        return addContact;
    }


    private void onGetMergedContactsError(ServiceException ex) {
        // Still updates the list, so the tabs can appear once the pod fetch has also finished.
        notificationPane.setMessage("Failed to load contacts.");
        updateListAdapter();
    }

    private boolean isIgnorableCluster(ContactCluster cluster) {
        Contact belugaContact = cluster.getBelugaContact();

        // Only clusters with a Beluga contact can be excluded: either it is the signed-in user,
        // compared by id, or its canonical identifier ends with the excluded domain.
        if (belugaContact != null) {
            // This is the current user, ignore it
            User me = dataCache.getMeUser();
            if (Objects.equal(me.getId(), belugaContact.getBelugaId())) {
                return true;
            }

            // Do not show clusters generated by the company's own accounts.
            if (belugaContact.getBelugaIdentifier().getCanonicalizedString().endsWith("@company.example")) {
                return true;
            }
        }

        return false;
    }

    private ImmutableList<Contact> filterAndSortContactsUsingBeluga(ImmutableList<Contact> in) {
        // Build a set of the user ids of users who are in one-on-one pods with me
        Set<String> existingOneOnOnePodMembers = Sets.newHashSet();
        // A pod with exactly two members counts as one-on-one; both member ids are added,
        // including the user's own, so the set ends up holding everyone with whom the user already
        // has a 1:1 pod.
        for (PodSummary summary : podSummaries) {
            if (summary.getMembers().size() == 2) {
                for (PodMember member : summary.getMembers()) {
                    existingOneOnOnePodMembers.add(member.getUserId());
                }
            }
        }

        // Keep beluga contacts that I don't already have a 1:1 pod with.
        List<Contact> results = Lists.newArrayListWithExpectedSize(MAX_CONTACTS_TO_SHOW);

        // n counts kept contacts. Once more than 30 are kept, the first contact that is not new
        // ends the walk; new ones continue until more than 60 are kept. Because sortAndCapContacts
        // puts new users first, those extra places go to them.
        int n = 0;
        for (Contact contact : in) {
            // Show a certain number of contacts in the list.
            // But show additional 'new' beluga contacts, beyond that limit.
            if (n > MAX_CONTACTS_TO_SHOW &&
                    !contact.isNewBelugaUser()) {
                break;
            } else if (n > MAX_CONTACTS_TO_SHOW_IF_NEW) {
                break;
            }

            // Contacts without a Beluga id are dropped whatever their rank.
            if (contact.hasBelugaId()) {
                if (!existingOneOnOnePodMembers.contains(contact.getBelugaId())) {
                    results.add(contact);
                    ++n;
                }
            }
        }

        // Finally, resort the contacts to display new users first, then by name
        Collections.sort(results, new ContactComparatorForDisplay());

        // After the final display sort the rank order is gone; only the set of contacts chosen
        // reflects it.
        return ImmutableList.copyOf(results);
    }

    private void updateVersionState() {
        // The manager decides; update() refreshes the view's contents before it is shown.
        if (versionUpgradeManager.shouldShowVersionPromo()) {
            versionUpgradePromoView.update();
            versionUpgradePromoView.setVisibility(View.VISIBLE);
        } else {
            versionUpgradePromoView.setVisibility(View.GONE);
        }
    }

    private void updateNewsTabBadge() {
        if (newsTabIndicator != null) {
            // The count comes from the data cache, so calls after news is read reflect it without
            // a reload here.
            newsTabIndicator.setBadgeCount(dataCache.getNewNewsItemCount());
        }
    }

    public void gotoCreatePodActivity() {
        // Logs the click to the session log before opening the create-pod screen.
        belugaSessionLog.reportEvent("START_CONV_CLICKED");
        
        // Start 'create pod' activity
        Intent intent = new Intent(HomeActivity.this, NewCreatePodActivity.class);
        startActivity(intent);
    }

    public void tellFriends() {
        Intent i = new Intent(HomeActivity.this, TellFriendsActivity.class);
        startActivity(i);
    }

    private void gotoPreferences() {
        Intent i = new Intent(HomeActivity.this, BelugaRootPreferenceActivity.class);
        startActivity(i);
    }
    
    /**
     * @param cluster
     * @param now
     * @return Whether we consider beluga contact in this cluster as a "new" beluga user
     *         (signed up within the last week)
     */
    private static boolean isNewUser(ContactCluster cluster, long now) {
        // A cluster without a Beluga contact is never new.
        Contact contact = cluster.getBelugaContact();
        return contact != null ? isNewUser(contact, now) : false;
    }

    private static boolean isNewUser(Contact c, long now) {
        // Creation time is stored in microseconds and divided by 1000 to get milliseconds; zero
        // means unknown and is not new. For example, an account created three days ago gives about
        // 259,200,000 ms, under the 604,800,000 ms of seven days, so it counts as new.
        return c.getBelugaCreatedTimeMicroSeconds() != 0 &&
               (now - c.getBelugaCreatedTimeMicroSeconds() / 1000) < 7 * DateUtils.DAY_IN_MILLIS;
    }

    private static class ContactClusterComparatorByBelugaScore implements Comparator<ContactCluster> {
        /**
         * now is fixed when the comparator is built, so every comparison in one sort uses the same
         * reference time and a contact cannot change group during the sort.
         */
        private final long now = System.currentTimeMillis();

        @Override
        public int compare(ContactCluster cluster1, ContactCluster cluster2) {
            boolean c1IsNewUser = isNewUser(cluster1, now);
            boolean c2IsNewUser = isNewUser(cluster2, now);
            // New users sort before the rest; within each group the higher cluster score comes
            // first.
            return c1IsNewUser != c2IsNewUser ?
                    (c1IsNewUser ? -1 : 1) :
                     cluster2.getClusterScore() - cluster1.getClusterScore();
        }
    }
    
    private static class ContactClusterComparatorByAndroidWeight implements Comparator<ContactCluster> {
        private final long now = System.currentTimeMillis();

        @Override
        public int compare(ContactCluster cluster1, ContactCluster cluster2) {
            boolean c1IsNewUser = isNewUser(cluster1, now);
            boolean c2IsNewUser = isNewUser(cluster2, now);
            // Same new-first rule; within each group the higher Android weighting comes first.
            return c1IsNewUser != c2IsNewUser ?
                    (c1IsNewUser ? -1 : 1) :
                    // Descending order
                     cluster2.getClusterWeighting() - cluster1.getClusterWeighting();
        }
    }

    private static class ContactComparatorForDisplay implements Comparator<Contact> {
        private final long now = System.currentTimeMillis();

        @Override
        public int compare(Contact c1, Contact c2) {
            boolean c1IsNewUser = isNewUser(c1, now);
            boolean c2IsNewUser = isNewUser(c2, now);
            // New users first, then by full name ignoring case, for the final pod list display.
            return c1IsNewUser != c2IsNewUser ?
                    (c1IsNewUser ? -1 : 1) :
                     c1.getName().getFullName().compareToIgnoreCase(c2.getName().getFullName());
        }
    }
}
