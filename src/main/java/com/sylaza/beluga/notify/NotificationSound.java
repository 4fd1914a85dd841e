/*
 * Describes a notification sound by display name and by either an app resource id or a file on
 * disk, and turns it into a URI that a notification can play.
 */
package com.sylaza.beluga.notify;

import android.net.Uri;

import java.io.File;

public class NotificationSound {

    private final String name;
    private final int resourceId;
    private final File file;

    public NotificationSound(String name, int resourceId) {
        this.name = name;
        this.resourceId = resourceId;
        this.file = null;
    }

    public NotificationSound(String name, File file) {
        this.name = name;
        // getUri checks file, not this -1, to choose the kind of URI.
        this.resourceId = -1;
        this.file = file;
    }
    public String getName() {
        return name;
    }

    public Uri getUri() {
        // File sounds become file URIs; resource sounds use the android.resource scheme with the
        // package name and numeric id.
        return file != null ?
                Uri.fromFile(file) :
                Uri.parse("android.resource://com.sylaza.beluga/" + resourceId);
    }
}
