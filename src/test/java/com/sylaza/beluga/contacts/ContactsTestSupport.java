package com.sylaza.beluga.contacts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetOrSetBelugaContactsResult;
import com.sylaza.beluga.testing.BelugaTestSupport;

import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the contacts tests. */
final class ContactsTestSupport {
    private ContactsTestSupport() {
    }

    /** Delivers the pending alarm whose broadcast has the given action, as the alarm service would. */
    static void fireAlarm(String action) {
        AlarmManager alarmManager = (AlarmManager) BelugaTestSupport.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarmManager);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                alarmManager.cancel(alarm.operation);
                BelugaTestSupport.app().sendBroadcast(intent);
                BelugaTestSupport.idleUntil(() -> true, 1000);
                return;
            }
        }
        fail("no alarm for " + action);
    }

    /** The full names of the server's users stored as contacts on the device. */
    static List<String> storedBelugaContactNames() {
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
