package com.sylaza.beluga.home;

import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.sylaza.beluga.testing.BelugaTestSupport.PASSWORD;
import static com.sylaza.beluga.testing.BelugaTestSupport.succeed;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.auth.BelugaCredentials;
import com.sylaza.beluga.auth.UserCredentials;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactBuilder;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.podview.PodViewActivity;
import com.sylaza.beluga.server.CreatePodParamsBuilder;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.FetchPodsParamsBuilder;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/** Shared steps for the pod screens' tests: making pods through the app and reading the pod list. */
public final class PodsTestSupport {
    private PodsTestSupport() {
    }

    public static PickedContactWithIdentifiers invitee(String email) {
        ContactEmailAddress address = new ContactEmailAddress(email, 0, true);
        ContactWithIdentifier picked = new ContactWithIdentifier(new ContactBuilder()
                .setDisplayName("Invited Friend")
                .setEmailAddresses(ImmutableList.of(address))
                .build(), address);
        return new PickedContactWithIdentifiers("Invited", "Friend", "Invited Friend",
                ImmutableList.of(picked), Collections.singletonList(address));
    }

    /** Creates a pod as the logged-in user through create_pod, inviting the given emails. Returns its id. */
    public static String createPod(String title, String text, String... inviteeEmails) {
        return createPod(title, new OutgoingUpdateBuilder().setText(text).build(), inviteeEmails);
    }

    /** As createPod above, with a first update that may carry more than text; a null title leaves it out. */
    public static String createPod(String title, OutgoingUpdate update, String... inviteeEmails) {
        List<PickedContactWithIdentifiers> invitees = new ArrayList<>();
        for (String email : inviteeEmails) {
            invitees.add(invitee(email));
        }
        Bundle create = new Bundle();
        create.putParcelable("createPodParams", new CreatePodParamsBuilder()
                .setTitle(title)
                .setInvitees(invitees)
                .setOutgoingUpdate(update)
                .build());
        CreatePodResult created = (CreatePodResult) succeed("create_pod", create).getResultDataParcelable();
        return created.getPodSummaryWithJson().getPodSummary().getId();
    }

    public static void send(String podId, String text) {
        Bundle send = new Bundle();
        send.putParcelable("outgoingUpdate", new OutgoingUpdateBuilder().setPodId(podId).setText(text).build());
        succeed("send", send);
    }

    /** Logs an existing user in again through the login operation. */
    public static void logIn(String email) {
        Bundle params = new Bundle();
        params.putParcelable("credentials", new UserCredentials(new BelugaCredentials(email, PASSWORD)));
        succeed("login", params);
    }

    /** Uploads an address book holding the given emails, as the contacts sync does. */
    public static void setContacts(String... emails) {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (String email : emails) {
            contacts.add(new ContactBuilder().setDisplayName(email)
                    .setEmailAddresses(ImmutableList.of(new ContactEmailAddress(email, 0, true))).build());
        }
        Bundle params = new Bundle();
        params.putParcelableArrayList("contacts", contacts);
        succeed("set_beluga_contacts", params);
    }

    /** Runs fetch_pods against the server, as the refresh button and the background refresh do. */
    public static void refreshPods() {
        Bundle params = new Bundle();
        params.putParcelable("fetchPodsParams", new FetchPodsParamsBuilder()
                .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA).build());
        succeed("fetch_pods", params);
    }

    /** Starts HomeActivity as the app does after login. */
    public static HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Starts the activity Android would pick for an implicit intent (the manifest's filters decide). */
    public static <T extends Activity> T startImplicit(Class<T> expected, Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertEquals(expected.getName(), info.activityInfo.name);
        Intent explicit = new Intent(intent).setClassName(app(), info.activityInfo.name);
        return Robolectric.buildActivity(expected, explicit).setup().get();
    }

    /** Opens a pod as a tap in the list does. */
    public static PodViewActivity openPod(String podId) {
        return startImplicit(PodViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://pods.example/pod/" + podId)));
    }

    /** Switches a TabActivity to a tab, as a tap on its indicator does, and returns the tab's activity. */
    @SuppressWarnings("deprecation")
    public static Activity tab(final TabActivity host, final String tag) {
        idleUntil(() -> host.getTabHost().getTabWidget().getTabCount() > 0, 30000);
        host.getTabHost().setCurrentTabByTag(tag);
        idleUntil(() -> host.getLocalActivityManager().getActivity(tag) != null, 30000);
        return host.getLocalActivityManager().getActivity(tag);
    }

    /** The next activity started from anywhere in the app. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The rows of a type shown in a list, in order. */
    public static <T> List<T> items(ListView list, Class<T> type) {
        List<T> items = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                items.add(type.cast(adapter.getItem(i)));
            }
        }
        return items;
    }

    public static List<PodSummary> podsIn(ListView list) {
        return items(list, PodSummary.class);
    }

    public static ListView podList(HomeActivity home) {
        return (ListView) home.getLocalActivityManager().getActivity("pods").findViewById(R.id.pod_list);
    }

    /** Waits until HomeActivity's pods tab shows the given number of pods. */
    public static ListView awaitPods(final HomeActivity home, final int count) {
        idleUntil(() -> home.getLocalActivityManager().getActivity("pods") != null
                && podsIn(podList(home)).size() == count, 30000);
        return podList(home);
    }
}
