package com.sylaza.beluga.contacts;

import android.os.Bundle;

import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.GetOrSetBelugaContactsResult;
import com.sylaza.beluga.testing.BelugaTestSupport;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the contacts tests. */
public final class ContactsTestSupport {
    private ContactsTestSupport() {
    }

    /**
     * A logged-in start: the friend and then the owner sign up (the owner stays logged in), the
     * phone holds the friend (under the address the friend signed up with, plus a phone number) and
     * a stranger, and the phone's contacts have been uploaded. Returns the provider.
     */
    public static PhoneContactsProvider loggedInWithFriendAndStranger() {
        PhoneContactsProvider phone = PhoneContactsProvider.install();
        String friend = BelugaTestSupport.signUp("Bea", "Friend");
        BelugaTestSupport.signUp("Al", "Owner");
        phone.add("Bea", "Friend", friend, "(650) 555-0199");
        phone.add("Carl", "Stranger", "415-555-0101", "carl@stranger.example");
        BelugaTestSupport.succeed("set_beluga_contacts", new Bundle());
        return phone;
    }

    /** The clusters of the merged contacts, fetched with the home screen's parameters. */
    public static List<ContactCluster> mergedClusters() {
        GetMergedContactsParams params = GetMergedContactsParams.newBuilder()
                .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_VISIBLE_GROUP)
                .setBelugaFilter(GetAllBelugaContactsParams.BELUGA_CONTACTS)
                .setMaxPhoneContactsToReturn(1000)
                .setClusteringEnabled(true)
                .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL)
                .build();
        Bundle bundle = new Bundle();
        bundle.putParcelable("getMergedContactsParams", params);
        GetContactsResult result = (GetContactsResult) BelugaTestSupport
                .succeed("get_merged_contacts", bundle).getResultDataParcelable();
        return result.getClusters().getClusters();
    }

    /** The full names of the server's users stored as contacts on the device. */
    public static List<String> storedBelugaContactNames() {
        Bundle params = new Bundle();
        params.putParcelable("getAllBelugaContactsParams",
                new GetAllBelugaContactsParams(GetAllBelugaContactsParams.ALL_CONTACTS));
        GetOrSetBelugaContactsResult result = (GetOrSetBelugaContactsResult) BelugaTestSupport
                .succeed("get_all_beluga_contacts", params).getResultDataParcelable();
        List<String> names = new ArrayList<String>();
        for (User user : result.getUsers()) {
            names.add(user.getName().getFullName());
        }
        return names;
    }
}
