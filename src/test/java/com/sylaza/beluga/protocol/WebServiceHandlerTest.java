/*
 * Runs named operations (login, create_pod, send, fetch_pod) through succeed and runOperation,
 * with parameters packed into Bundles under fixed keys. The first test signs up two accounts and
 * logs in as the second. It then creates a pod inviting the first by email, sends a second update,
 * and fetches with a server check. The second test shows that a wrong password returns a
 * ServiceException carrying the authentication error code.
 */
package com.sylaza.beluga.protocol;

import static com.sylaza.beluga.testing.BelugaTestSupport.PASSWORD;
import static com.sylaza.beluga.testing.BelugaTestSupport.runOperation;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.succeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sylaza.beluga.auth.BelugaCredentials;
import com.sylaza.beluga.auth.UserCredentials;
import com.sylaza.beluga.contacts.ContactBuilder;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.server.CreatePodParamsBuilder;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.FetchPodParamsBuilder;
import com.sylaza.beluga.server.FetchPodResult;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own operations against the stand-in server, through BelugaService's pod queue. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceHandlerTest {
    /**
     * Wraps email and password as UserCredentials under the "credentials" key that the login
     * operation reads.
     */
    private static Bundle login(String email, String password) {
        Bundle params = new Bundle();
        params.putParcelable("credentials", new UserCredentials(new BelugaCredentials(email, password)));
        return params;
    }

    @Test
    public void signupLoginCreateSendAndFetch() {
        String friend = signUp("Fran", "Friend");
        String email = signUp("Ann", "Author");
        succeed("login", login(email, PASSWORD));

        ContactEmailAddress address = new ContactEmailAddress(friend, 0, true);
        // The contact holds the single address, and the picked pair points at that same address as
        // the one to use.
        ContactWithIdentifier picked = new ContactWithIdentifier(new ContactBuilder()
                .setDisplayName("Fran Friend")
                .setEmailAddresses(ImmutableList.of(address))
                .build(), address);
        Bundle create = new Bundle();
        create.putParcelable("createPodParams", new CreatePodParamsBuilder()
                .setInvitees(ImmutableList.of(new PickedContactWithIdentifiers("Fran", "Friend", "Fran Friend",
                        ImmutableList.of(picked), Collections.singletonList(address))))
                .setOutgoingUpdate(new OutgoingUpdateBuilder().setText("first").build())
                .build());
        // The result parcelable is cast to the create operation's result type to read the new
        // pod's id.
        CreatePodResult created = (CreatePodResult) succeed("create_pod", create).getResultDataParcelable();
        String podId = created.getPodSummaryWithJson().getPodSummary().getId();

        Bundle send = new Bundle();
        send.putParcelable("outgoingUpdate", new OutgoingUpdateBuilder().setPodId(podId).setText("second").build());
        succeed("send", send);

        Bundle fetch = new Bundle();
        fetch.putParcelable("fetchPodParams", new FetchPodParamsBuilder().setPodId(podId)
                .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA).setNumToFetch(50).build());
        FetchPodResult result = (FetchPodResult) succeed("fetch_pod", fetch).getResultDataParcelable();
        ImmutableList<PodUpdate> updates = result.getUpdates();
        // Two updates: "first" from create_pod and "second" from send.
        assertEquals(2, updates.size());
        assertEquals("second", updates.get(0).getText());
        // Newest first: "second" sits at position 0 with index 1, so "first" holds index 0.
        assertEquals(1, updates.get(0).getIndex());
        // Two members: the author and the invited friend.
        assertEquals(2, result.getPodSummary().getMembers().size());
    }

    @Test
    public void wrongPasswordFailsAuthentication() {
        String email = signUp("Wes", "Wrong");
        // runOperation returns the failure as an object instead of failing the test, so its type
        // and code can be checked.
        Object outcome = runOperation("login", login(email, "not-the-password"));
        assertTrue(outcome instanceof ServiceException);
        assertEquals(ErrorCode.HTTP_400_AUTHENTICATION, ((ServiceException) outcome).getErrorCode());
    }
}
