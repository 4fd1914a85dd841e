/*
 * Turns a Uri into an Attachment according to its scheme: content URIs become ContentAttachment
 * and file URIs become FileAttachment. For any other scheme, createAttachment throws
 * UnknownAttachmentTypeException. createAttachmentOrNull returns null instead, and it also returns
 * null for a null Uri.
 */
package com.sylaza.beluga.attachments;

import android.content.Context;
import android.net.Uri;

import com.google.inject.Inject;

public class AttachmentFactory {

    private final Context context;

    @Inject
    public AttachmentFactory(Context context) {
        this.context = context;
    }

    public Attachment createAttachment(Uri uri) throws UnknownAttachmentTypeException {

        Attachment attachment;

        String scheme = uri.getScheme();

        // The literal is compared against the scheme, so a Uri with no scheme (a relative one)
        // does not throw NullPointerException here and reaches the exception branch instead.
        if ("content".equals(scheme)) {
            attachment = new ContentAttachment(context, uri);
        } else if ("file".equals(scheme)) {
            attachment = new FileAttachment(context, uri);
        } else {
            throw new UnknownAttachmentTypeException(uri);
        }

        return attachment;
    }

    public Attachment createAttachmentOrNull(Uri uri) {

        Attachment attachment;

        if (uri == null) {

            attachment = null;

        } else {

            String scheme = uri.getScheme();

            if ("content".equals(scheme)) {
                attachment = new ContentAttachment(context, uri);
            } else if ("file".equals(scheme)) {
                attachment = new FileAttachment(context, uri);
            } else {
                attachment = null;
            }
        }

        return attachment;
    }

}
