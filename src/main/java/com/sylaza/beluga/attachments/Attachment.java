package com.sylaza.beluga.attachments;

import android.content.Context;
import android.net.Uri;

import com.google.common.io.InputSupplier;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An image or other file attached to an update, addressed by its Uri. Subclasses open the Uri
 * according to its scheme.
 */
public abstract class Attachment {
    private final Context context;
    private final Uri uri;

    public Attachment(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public Context getContext() {
        return context;
    }

    public Uri getUri() {
        return uri;
    }

    public abstract InputStream getInputStream() throws FileNotFoundException;

    public abstract InputSupplier<? extends InputStream> getInputSupplier();
}
