/*
 * Checks which commands the member screen builds for each pairing of shown user and pod creator.
 * It flattens the command list into a space-separated string of class simple names and compares
 * that string exactly, so both the set of commands and their order are part of every expectation.
 */
package com.sylaza.beluga.member;

import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;

import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.pods.Name;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryBuilder;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserBuilder;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The commands a member's screen offers, by who is shown and who created the pod. */
@RunWith(RobolectricTestRunner.class)
public class MemberCommandsTest {
    /**
     * Initialises the MemberCommands instance from the test support for this pod and shown user,
     * then joins the commands' simple class names with single spaces. The trim drops the trailing
     * space, so an empty command list yields an empty string.
     */
    private static String offered(PodSummary pod, User shown) {
        MemberCommands commands = get(MemberCommands.class);
        commands.init(pod, shown);
        StringBuilder b = new StringBuilder();
        for (MemberCommand command : commands.getCommands()) {
            b.append(command.getClass().getSimpleName()).append(' ');
        }
        return b.toString().trim();
    }

    /**
     * Members and deleted members are both empty, so the creator id is the only thing that differs
     * between the two pods.
     */
    private static PodSummary podCreatedBy(String creatorId) {
        PodSummaryBuilder builder = PodSummary.newBuilder().setId("pod1")
                .setMembers(Collections.<PodMember>emptyList());
        builder.setDeletedMembers(Collections.<PodMember>emptyList());
        builder.setCreatorId(creatorId);
        return builder.build();
    }

    @Test
    public void commandsPerRole() {
        signUp("Mia", "Me");
        User me = get(DataCache.class).getMeUser();
        User other = new UserBuilder().setId("other1").setEmailAddress("o@test.example")
                .setName(new Name("Otto", "Other")).build();
        // This user has no email address, so neither pod is expected to offer an
        // EmailMemberCommand for it.
        User noEmail = new UserBuilder().setId("other2").setName(new Name("Nora", "Nomail")).build();

        PodSummary mine = podCreatedBy(me.getId());
        assertEquals("EmailMemberCommand DeletePodCommand", offered(mine, me));
        assertEquals("EmailMemberCommand RemoveMemberCommand", offered(mine, other));
        assertEquals("RemoveMemberCommand", offered(mine, noEmail));

        PodSummary theirs = podCreatedBy(other.getId());
        assertEquals("EmailMemberCommand LeavePodCommand", offered(theirs, me));
        // Nobody but the creator may delete, and the creator can't be removed.
        assertEquals("EmailMemberCommand", offered(theirs, other));
        assertEquals("RemoveMemberCommand", offered(theirs, noEmail));
    }
}
