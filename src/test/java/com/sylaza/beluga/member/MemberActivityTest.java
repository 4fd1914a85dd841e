/*
 * Tests the pod members tab and the member screen with two real users, Ann and Bob. It covers
 * listing members before invitees, emailing a member, removing a member, the creator deleting his
 * pod, and a non-creator leaving one. Each pod command sits at position 1 and starts a confirm
 * activity; confirm() builds it, taps OK and waits for it to finish. The results are then read
 * from DataCache. The steps share state: after signUpAs, Bob is the logged-in user, and the two
 * pods created early on are reused throughout.
 */
package com.sylaza.beluga.member;

import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.home.PodsTestSupport.nextStarted;
import static com.sylaza.beluga.home.PodsTestSupport.openPod;
import static com.sylaza.beluga.home.PodsTestSupport.refreshPods;
import static com.sylaza.beluga.home.PodsTestSupport.startImplicit;
import static com.sylaza.beluga.home.PodsTestSupport.tab;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUpAs;
import static com.sylaza.beluga.testing.BelugaTestSupport.uniqueEmail;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.podview.PodViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest {
    /**
     * Returns the first row whose user has the given first name, or -1 if none does. Every row is
     * cast to User, so the list must hold users only.
     */
    private static int position(ListView list, String firstName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (firstName.equals(((User) list.getAdapter().getItem(i)).getName().getFirstName())) {
                return i;
            }
        }
        return -1;
    }

    /** Opens a member's screen from the pod's members tab, as a tap does. */
    private static MemberActivity openMember(PodViewActivity podView, int position) {
        // tab() switches to the members tab and waits for its activity. The item click records an
        // implicit intent, which startImplicit resolves through the manifest and checks to be
        // MemberActivity.
        ListView members = (ListView) tab(podView, "members").findViewById(R.id.members_list);
        members.performItemClick(null, position, 0);
        return startImplicit(MemberActivity.class, nextStarted());
    }

    /** Runs the command at a position of the member screen (email first, then the pod command) and confirms. */
    private static <T extends Activity> T confirm(MemberActivity member, int position, Class<T> confirmType) {
        // Position 0 is the email command and position 1 is the pod command, whose kind depends on
        // who is viewing whom.
        ListView list = (ListView) member.findViewById(R.id.member_command_list);
        list.performItemClick(null, position, 0);
        Intent started = nextStarted();
        assertEquals(confirmType.getName(), started.getComponent().getClassName());
        T confirm = Robolectric.buildActivity(confirmType, started).setup().get();
        confirm.findViewById(R.id.confirm_okay_button).performClick();
        // The confirm activity finishes once its operation is done, so the caller can read the
        // outcome from the cache.
        idleUntil(confirm::isFinishing, 30000);
        return confirm;
    }

    @Test
    public void membersTabOpensMembersWithTheirCommands() {
        // signUp leaves Ann logged in, so the pod below is hers.
        String annEmail = signUp("Ann", "Other");
        String bobEmail = uniqueEmail();
        // Ann's pod invites Bob, who signs up afterwards and so joins it.
        final String annsPod = createPod("Anns", "hi Bob", bobEmail);
        // Bob signs up with the invited address and is logged in from here on, so the pods and
        // views that follow are his.
        signUpAs(bobEmail, "Bob", "Creator");
        // This process still holds Ann's view of her pod: ask the server, as a refresh would.
        refreshPods();
        String stranger = uniqueEmail();
        // Bob's pod adds Ann, who has an account, and a stranger with no account, who stays an
        // invitee.
        final String bobsPod = createPod("Bobs", "hi Ann", annEmail, stranger);
        final DataCache cache = get(DataCache.class);

        PodViewActivity podView = openPod(bobsPod);
        ListView members = (ListView) tab(podView, "members").findViewById(R.id.members_list);
        // The three rows are Bob, Ann and the stranger.
        idleUntil(() -> members.getAdapter().getCount() == 3, 30000);
        // Members first, then the invitee.
        assertEquals(2, position(members, "Invited"));
        // The invitee row is the stranger's invite, named "Invited" by the contact that
        // PodsTestSupport.invitee builds.
        assertEquals(stranger, ((User) members.getAdapter().getItem(2)).getEmailAddress());

        // Ann, seen by Bob: email her, or remove her from Bob's pod.
        String annId = ((User) members.getAdapter().getItem(position(members, "Ann"))).getId();
        MemberActivity ann = openMember(podView, position(members, "Ann"));
        ((ListView) ann.findViewById(R.id.member_command_list)).performItemClick(null, 0, 0);
        // The email command starts a chooser whose EXTRA_INTENT is the SEND intent addressed to
        // Ann's email.
        Intent chooser = nextStarted();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {annEmail}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Removing Ann must drop her from the cached summary of Bob's pod.
        confirm(ann, 1, RemoveMemberActivity.class);
        assertNull(cache.getPodSummaryById(bobsPod).getMemberById(annId));

        // Bob, the creator, on himself: delete the pod.
        MemberActivity bob = openMember(podView, position(members, "Bob"));
        // Bob created this pod, so his position-1 command is delete, and afterwards the pod's
        // summary is gone from the cache.
        confirm(bob, 1, DeletePodActivity.class);
        assertNull(cache.getPodSummaryById(bobsPod));

        // In Ann's pod Bob may only leave.
        PodViewActivity annsView = openPod(annsPod);
        ListView annsMembers = (ListView) tab(annsView, "members").findViewById(R.id.members_list);
        // Ann's pod lists just Ann and Bob.
        idleUntil(() -> annsMembers.getAdapter().getCount() == 2, 30000);
        MemberActivity self = openMember(annsView, position(annsMembers, "Bob"));
        // Bob did not create Ann's pod, so position 1 is leave. After leaving, the pod is gone
        // from Bob's cache.
        confirm(self, 1, LeavePodActivity.class);
        assertNull(cache.getPodSummaryById(annsPod));
    }
}
