/*
 * Checks the contact rules mostly as plain calls: how contacts sharing an address or number are
 * clustered by name similarity, how phone numbers are sanitized for invitations and for sign-up,
 * and how the search index matches queries by token prefix. The last test goes through the
 * get_merged_contacts operation after a sign-up and an upload. It checks how the cluster filter
 * and the filter string narrow the merged result.
 */
package com.sylaza.beluga.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetMergedContactsParamsBuilder;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.testing.BelugaTestSupport;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {
    /**
     * The display name is first and last joined by a space. Email and phone are each optional and,
     * when given, become a one-item list. The phone also stores its invitation form: "(415)
     * 555-0101" stores "4155550101".
     */
    private static Contact contact(String first, String last, String email, String phone) {
        ContactBuilder builder = Contact.newBuilder().setFirstName(first).setLastName(last)
                .setDisplayName(first + " " + last);
        if (email != null) {
            builder.setEmailAddresses(Collections.singletonList(new ContactEmailAddress(email, 0, false)));
        }
        if (phone != null) {
            builder.setPhoneNumbers(Collections.singletonList(new ContactPhoneNumber(phone,
                    BelugaPhoneNumberUtils.sanitizeNumberForInvitations(phone), 0, false)));
        }
        return builder.build();
    }

    @Test
    public void clusteringJoinsSharedIdentifiersOnlyForSimilarNames() {
        Contact jon = contact("Jon", "Smith", "js@x.example", null);
        Contact john = contact("John", "Smith", "js@x.example", "415-555-0101"); // one edit apart
        Contact johnny = contact("Johnny", "S", null, "(415) 555-0101");        // shares John's number
        Contact other = contact("Mary", "Jones", "js@x.example", null);         // shares the address, not the name
        Contact ann = contact("Ann", "Lee", "ann@x.example", null);
        Contact anne = contact("Anne", "Lee", "ann@x.example", null);           // one first name starts the other

        // Johnny is left out here. Jon and John share an address and have close names, Mary shares
        // the address but not the name, and Ann and Anne share an address. That gives three
        // clusters in input order.
        List<ContactCluster> clusters = new ContactsClusterer().clusterContacts(
                Arrays.asList(jon, john, other, ann, anne));
        assertEquals(3, clusters.size());
        assertEquals(Arrays.asList(jon, john), clusters.get(0).getContacts());
        assertEquals(Arrays.asList(other), clusters.get(1).getContacts());
        assertEquals(Arrays.asList(ann, anne), clusters.get(2).getContacts());
        // A cluster's identifiers are its members' identifiers, each once.
        assertEquals(2, clusters.get(0).getIdentifiers().size());

        // A newcomer must be similar to every member of the cluster: "Johnny S" is not close to "Jon Smith".
        assertEquals(2, new ContactsClusterer().clusterContacts(Arrays.asList(jon, john, johnny)).size());
    }

    @Test
    public void phoneNumberRules() {
        // Invitations take ten-digit numbers. A leading "1" or "+1" is dropped, while a foreign
        // code, a seven-digit number or a leading digit other than 1 gives null.
        assertEquals("4155550101", BelugaPhoneNumberUtils.sanitizeNumberForInvitations("(415) 555-0101"));
        assertEquals("4155550101", BelugaPhoneNumberUtils.sanitizeNumberForInvitations("1-415-555-0101"));
        assertEquals("4155550101", BelugaPhoneNumberUtils.sanitizeNumberForInvitations("+1 415 555 0101"));
        assertNull(BelugaPhoneNumberUtils.sanitizeNumberForInvitations("+44 20 7946 0000"));
        assertNull(BelugaPhoneNumberUtils.sanitizeNumberForInvitations("555-0101"));
        assertNull(BelugaPhoneNumberUtils.sanitizeNumberForInvitations("2-415-555-0101"));

        // Sign-up keeps a "+" and its country code, and keeps a leading 1. A number that is too
        // short, or one containing a letter, gives null.
        assertEquals("+442079460000", BelugaPhoneNumberUtils.sanitizeNumberForSignup("+44 20 7946 0000"));
        assertEquals("14155550101", BelugaPhoneNumberUtils.sanitizeNumberForSignup("1 (415) 555-0101"));
        assertNull(BelugaPhoneNumberUtils.sanitizeNumberForSignup("+1234"));
        assertNull(BelugaPhoneNumberUtils.sanitizeNumberForSignup("415-555-010x"));

        // Digits with brackets, spaces and dashes count as the start of a number. A leading "+" or
        // a letter does not.
        assertTrue(BelugaPhoneNumberUtils.looksLikeStartOfTelephoneNumber("(415) 55-"));
        assertFalse(BelugaPhoneNumberUtils.looksLikeStartOfTelephoneNumber("+1 415"));
        assertFalse(BelugaPhoneNumberUtils.looksLikeStartOfTelephoneNumber("4a"));
    }

    @Test
    public void searchIndexMatchesEveryTokenByPrefix() {
        Contact bea = contact("Bea", "Friend", "bea.f@mail.example", null);
        Contact carl = contact("Carl", "Stranger", "carl@stranger.example", null);
        ContactSearchIndex index = new ContactSearchIndex();
        index.addToIndex(ImmutableList.of(bea, carl));
        // "fri" is a prefix of Bea's last name. With "bea fr" each token must prefix something of
        // the same contact.
        assertEquals(Collections.singleton(bea), index.getMatchingRowsInIndex("fri"));
        assertEquals(Collections.singleton(bea), index.getMatchingRowsInIndex("bea fr"));
        // An address prefix matches the contact's email.
        assertEquals(Collections.singleton(carl), index.getMatchingRowsInIndex("carl@stranger"));
        // "bea" matches only Bea and "str" only Carl, so no contact matches both tokens.
        assertTrue(index.getMatchingRowsInIndex("bea str").isEmpty());
        // An empty query returns every indexed contact.
        assertEquals(2, index.getMatchingRowsInIndex("").size());
    }

    /**
     * Runs get_merged_contacts with the parameters under the key "getMergedContactsParams" and
     * casts the operation's result data.
     */
    private static GetContactsResult merged(GetMergedContactsParams params) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("getMergedContactsParams", params);
        return (GetContactsResult) BelugaTestSupport.succeed("get_merged_contacts", bundle).getResultDataParcelable();
    }

    /**
     * Starts parameters that take all of the phone's contacts and all of the server's, capped at
     * 1000 phone contacts. Callers add clustering and filters.
     */
    private static GetMergedContactsParamsBuilder all() {
        return GetMergedContactsParams.newBuilder()
                .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL)
                .setBelugaFilter(GetAllBelugaContactsParams.ALL_CONTACTS)
                .setMaxPhoneContactsToReturn(1000);
    }

    @Test
    public void mergeFiltersServerContactsAndClusters() {
        ContactsTestSupport.loggedInWithFriendAndStranger();

        // Only the clusters holding a user of the app, listed cluster by cluster.
        GetContactsResult belugaOnly = merged(all().setClusteringEnabled(true)
                .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_BELUGA_ONLY).build());
        // Bea's is the only cluster holding a user of the app. It contributes two contacts: her
        // phone entry and her server user. Both are well under the cap, so nothing is truncated.
        assertEquals(1, belugaOnly.getClusters().getClusters().size());
        assertEquals(2, belugaOnly.getContacts().size());
        assertFalse(belugaOnly.getContactsTruncated());

        // A filter string narrows the phone's contacts (in the provider) and the server's (in the index).
        GetContactsResult carl = merged(all().setFilterString("carl").build());
        assertEquals(1, carl.getContacts().size());
        assertEquals("Carl Stranger", carl.getContacts().get(0).getDisplayName());
        // Clustering was not enabled, so the result carries no clusters.
        assertNull(carl.getClusters());
        GetContactsResult bea = merged(all().setFilterString("Fri").setClusteringEnabled(true)
                .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL).build());
        // "Fri" matches Bea both on the phone and on the server, and the two join in one cluster.
        assertEquals(2, bea.getContacts().size());
        assertEquals(1, bea.getClusters().getClusters().size());
    }
}
