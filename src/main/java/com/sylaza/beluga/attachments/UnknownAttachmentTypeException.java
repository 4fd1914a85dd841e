/*
 * Checked exception raised when a Uri's scheme maps to no attachment type; it keeps the Uri and
 * includes it in the message.
 */
package com.sylaza.beluga.attachments;

import android.net.Uri;

public class UnknownAttachmentTypeException extends Exception {

    private final Uri uri;

    /**
     * Package-private, so only the attachments package can raise it.
     */
    UnknownAttachmentTypeException(Uri uri) {
        super("Unknown attachment type: " + uri);
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
