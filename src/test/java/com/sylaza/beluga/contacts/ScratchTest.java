package com.sylaza.beluga.contacts;

import android.os.Bundle;
import com.sylaza.beluga.server.*;
import com.sylaza.beluga.testing.BelugaTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void scratch() {
        ContactsTestSupport.loggedInWithFriendAndStranger();
        GetMergedContactsParams p = GetMergedContactsParams.newBuilder()
                .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_VISIBLE_GROUP)
                .setBelugaFilter(GetAllBelugaContactsParams.BELUGA_CONTACTS)
                .setMaxPhoneContactsToReturn(1000)
                .setClusteringEnabled(true)
                .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL)
                .setBestEffort(false)
                .build();
        Bundle b = new Bundle();
        b.putParcelable("getMergedContactsParams", p);
        final com.sylaza.beluga.home.HomeActivity home = org.robolectric.Robolectric.buildActivity(com.sylaza.beluga.home.HomeActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            BelugaTestSupport.idleUntil(() -> true, 100);
            try { Thread.sleep(500); } catch (Exception e) {}
            StringBuilder sb = new StringBuilder("YY ");
            for (String f : new String[] {"tabsInitialized", "podSummaries", "contactClusters", "podSummariesLoaded", "contactsForListsLoaded"}) {
                try { java.lang.reflect.Field fl = home.getClass().getDeclaredField(f); fl.setAccessible(true); sb.append(f + "=" + fl.get(home) + " "); } catch (Exception e) { sb.append(e); }
            }
            System.err.println(sb);
        }
        long t = System.currentTimeMillis();
        Object r = BelugaTestSupport.runOperation("get_merged_contacts", b);
        System.err.println("XX " + (System.currentTimeMillis() - t) + " " + r);
        if (r instanceof Exception) ((Exception) r).printStackTrace();
        else System.err.println("XX " + ((GetContactsResult) ((OperationResult) r).getResultDataParcelable()).getContacts());
    }
}
