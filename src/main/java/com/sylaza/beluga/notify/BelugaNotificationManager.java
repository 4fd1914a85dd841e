/*
 * Shows one app notification at a time and rewrites it as events arrive. Its text and the content
 * URI it opens depend on counts of updates and new pods gathered since the last clearNotifications
 * call. notifyNewUpdate, notifyNewPod and notifyNewUser first check SharedPreferences switches
 * that default to on, then pick a NotificationInfo builder. sendNotification turns that info into
 * a Notification, applies the sound, vibration and LED settings, and posts it under a fixed id.
 * The counters and lastPodIdUpdated are state shared across all calls.
 */
package com.sylaza.beluga.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.Settings;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.base.Clock;
import com.sylaza.beluga.base.IntentFactory;
import com.sylaza.beluga.base.NotificationFactory;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.prefs.PrefKey;
import com.sylaza.beluga.prefs.PrefKeys;
import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the notifications of this app. The way Android works one a user taps a notification
 * the notification is cleared and one has to send a new one if one wants to put up another
 * notification again. This class keeps the status of how many notifications have happened
 * since the last tap, so we know if we should show how many updates we have or list pods etc.
 */

public class BelugaNotificationManager {

    /**
     * Holds the text for the notification panel and, as a string, the URI that tapping opens.
     */
    private static class NotificationInfo {
        private final String text;
        private final String uri;

        public NotificationInfo(String text, String uri) {
            this.text = text;
            this.uri = uri;
        }
    }
    /**
     * Every notification is posted and cancelled under this one id, so each new one replaces the
     * one shown before.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager notificationManager;
    private final SharedPreferences sharedPreferences;
    private final NotificationFactory notificationFactory;
    private final IntentFactory intentFactory;
    private final Clock clock;
    private final int iconResourceId;
    private final int soundResourceId;

    private int numNewUpdates;
    private int numNewPods;

    // Id of the pod the notification points to while it refers to a single pod;
    // null when it points to the pod list.
    private String lastPodIdUpdated;

    @Inject
    public BelugaNotificationManager(
            @FromApplication Context context,
            @FromApplication NotificationManager notificationManager,
            @FromApplication SharedPreferences sharedPreferences,
            NotificationFactory notificationFactory,
            IntentFactory intentFactory,
            Clock clock,
            @Named("R.drawable.notification_icon") int iconResourceId,
            @Named("R.raw.notification_sound") int soundResourceId) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.sharedPreferences = sharedPreferences;
        this.notificationFactory = notificationFactory;
        this.intentFactory = intentFactory;
        this.clock = clock;
        this.iconResourceId = iconResourceId;
        this.soundResourceId = soundResourceId;
    }

    public void notifyNewUpdate(String msg, PodUpdate podUpdate) {
        // Both the global switch and this pod's own switch must be on; an update for a muted pod
        // is not counted either.
        if (!areNotificationsEnabled() || !areNotificationsEnabledForPod(podUpdate.getPodId())) {
            return;
        }
        // With no new pods pending, the update counter is raised inside
        // createNotificationInfoForUpdates; otherwise it is raised here before the mixed text is
        // built, so either path counts the update once.
        if (numNewPods == 0) {
            // We have received updates previously not seen.
            sendNotification(createNotificationInfoForUpdates(msg, podUpdate.getPodId()));
        } else {
            // We have received both updates for pods and a new pod
            numNewUpdates++;
            sendNotification(createNotificationInfoForMixedCase(msg, podUpdate.getPodId()));
        }
    }

    public void notifyNewPod(String msg, String podId) {
        if (!areNotificationsEnabled() || !areNotificationsEnabledForPod(podId)) {
            return;
        }
        // Counted before the branch so that createNotificationInfoForNewPod sees 1 for the first
        // pod since clearing.
        numNewPods++;
        if (numNewUpdates == 0) {
            // We have been added to a new pod.
            sendNotification(createNotificationInfoForNewPod(msg, podId));
        } else {
            // We have received both updates for pods and a new pod
            sendNotification(createNotificationInfoForMixedCase(msg, podId));
        }
    }

    public void notifyNewUser(String msg) {
        if (!areNotificationsEnabled() || !areNewUserNotificationsEnabled()) {
            return;
        }
        // New-user messages leave both counters and lastPodIdUpdated untouched and always open the
        // pod list.
        sendNotification(createNotificationInfoForNewUser(msg));
    }

    /**
     * The first update opens that pod with its own message; later ones show a count and point at
     * the pod only while every update has been for it. Example: an update for A gives msg and
     * pod/A; another for A gives "2 new updates" and pod/A; one for B gives "3 new updates" and
     * the pod list and sets lastPodIdUpdated to null, so a further update for A still opens the
     * list.
     */
    private NotificationInfo createNotificationInfoForUpdates(String msg, String podId) {
        final String text;
        final String uri;
        numNewUpdates++;
        if (numNewUpdates == 1) {
            text = msg;
            uri = "content://sylaza.com/pod/" + podId;
            lastPodIdUpdated = podId;
        } else {
            if (Objects.equal(lastPodIdUpdated, podId)) {
                uri = "content://sylaza.com/pod/" + podId;
            } else {
                uri = "content://sylaza.com/pods";
                lastPodIdUpdated = null;
            }
            text = numNewUpdates + " new updates";
        }
        return new NotificationInfo(text, uri);
    }

    private NotificationInfo createNotificationInfoForNewPod(String msg, String podId) {
        final String text;
        final String uri;
        // notifyNewPod has already raised numNewPods, so 1 means this is the only new pod; at 2
        // the text becomes "You were added to 2 pods." and the list opens.
        if (numNewPods == 1) {
            text = msg;
            uri = "content://sylaza.com/pod/" + podId;
            lastPodIdUpdated = podId;
        } else {
            uri = "content://sylaza.com/pods";
            text = "You were added to " + numNewPods + " pods.";
            lastPodIdUpdated = null;
        }
        return new NotificationInfo(text, uri);
    }

    private NotificationInfo createNotificationInfoForMixedCase(String msg, String newPodId) {
        // Example: one new pod followed by one update gives "You were added to 1 pods and you have
        // 1 new messages".
        String text = "You were added to " + numNewPods + " pods and you have " + numNewUpdates + " new messages";
        String uri = "content://sylaza.com/pods";
        lastPodIdUpdated = null;

        return new NotificationInfo(text, uri);
    }


    private  NotificationInfo createNotificationInfoForNewUser(String msg) {
        return new NotificationInfo(msg, "content://sylaza.com/pods");
    }
    private void sendNotification(NotificationInfo notificationInfo) {
        long when = clock.now();
        Notification notification = notificationFactory.create(iconResourceId, "Beluga", when);
        setSoundVibrationLed(notification);
        // What activity to start:
        Intent notificationIntent = intentFactory.create(Intent.ACTION_VIEW, Uri.parse(notificationInfo.uri));
        // If another activity with the same intent (and options) is already running, bring it there.
        // Do not start something new.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The target activity can read this extra to tell a launch from the notification apart
        // from other launches.
        notificationIntent.putExtra("from_notification", true);
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, "Beluga", notificationInfo.text, contentIntent);

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Each of the three preferences counts as on when it was never set.
     */
    private void setSoundVibrationLed(Notification notification) {
        boolean soundEnabled =
                sharedPreferences.getBoolean("/preferences/notifications/sound_enabled", true);
        boolean vibrateEnabled =
                sharedPreferences.getBoolean("/preferences/notifications/vibrate_enabled", true);
        boolean ledEnabled =
                sharedPreferences.getBoolean("/preferences/notifications/led_enabled", true);
        if (soundEnabled) {
            // Whenever getSoundUri returns null, including when the preference holds no value, the
            // system default sound is used instead.
            final Uri soundUri = getSoundUri();
            if (soundUri != null) {
                notification.sound = soundUri;
            } else {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        if (vibrateEnabled) {
            // Android vibration pattern: start at once, vibrate 200 ms, pause 200 ms, vibrate 200
            // ms.
            notification.vibrate = new long[] {0, 200, 200, 200};
        }
        if (ledEnabled) {
            // Opaque green in ARGB, on for 300 ms and off for 1000 ms; FLAG_SHOW_LIGHTS is needed
            // for these LED fields to take effect.
            notification.ledARGB = 0xFF00FF00;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
    }
    /**
     * Returns the saved ringtone URI only if it can be opened now, so a missing file or a content
     * URI the app cannot read yields null. An unset preference falls back to the system default
     * notification URI.
     */
    private Uri getSoundUri() {
        String soundPreferenceUriAsString = sharedPreferences.getString(
                "/preferences/notifications/ringtone_uri",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        if (soundPreferenceUriAsString == null) {
            // The user has explicitly set it to none:
            return null;
        }
        Uri uri = Uri.parse(soundPreferenceUriAsString);
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A URI with no scheme or with the file scheme is checked by its path on disk instead of
        // through the ContentResolver.
        if (scheme == null || scheme.equals("file")) {
            File file = new File(uri.getPath());
            return (file.exists() ? uri : null);
        }
        AssetFileDescriptor notificationSound = null;
        try {
            // Opening the descriptor only tests that the content is readable; the finally block
            // closes it whether or not the test passed.
            notificationSound = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (notificationSound == null) {
                return null;
            }
        } catch (SecurityException e) {
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (notificationSound != null) {
                // An IOException from close is ignored, so a URI that opened still counts as
                // usable.
                try {
                    notificationSound.close();
                } catch (IOException e) {
                }
            }
        }
        return uri;
    }

    private boolean areNotificationsEnabled() {
        return sharedPreferences.getBoolean("/preferences/notifications/enabled", true);
    }

    private boolean areNotificationsEnabledForPod(String podId) {
        // Each pod has its own key from PrefKeys; a pod with no stored value counts as enabled.
        final PrefKey prefKey = PrefKeys.getPodNotificationEnabledPreference(podId);
        return sharedPreferences.getBoolean(prefKey.getKey(), true);
    }

    private boolean areNewUserNotificationsEnabled() {
        return sharedPreferences.getBoolean("/preferences/notifications/new_user_notifications", true);
    }

    /**
     * Cancels the shown notification and resets both counters and lastPodIdUpdated, so the next
     * event starts again from its single-item text.
     */
    public void clearNotifications() {
        notificationManager.cancel(NOTIFICATION_ID);
        numNewUpdates = 0;
        numNewPods= 0;
        lastPodIdUpdated = null;
    }
}
