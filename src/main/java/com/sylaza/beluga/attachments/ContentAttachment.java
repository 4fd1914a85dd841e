/*
 * Reads an attachment whose Uri has the content scheme through the Context's ContentResolver. The
 * constructor rejects any other scheme with IllegalArgumentException.
 */
package com.sylaza.beluga.attachments;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.io.InputSupplier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContentAttachment extends Attachment {

    public ContentAttachment(Context context, Uri uri) {

        super(context, uri);

        // The check runs after super, so the base class is already built when a wrong scheme
        // throws.
        Preconditions.checkArgument(Objects.equal("content", uri.getScheme()));
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {

        return getContext().getContentResolver().openInputStream(getUri());
    }

    @Override
    public InputSupplier<? extends InputStream> getInputSupplier() {

        // Each getInput call opens a new stream from the resolver, so the supplier can be read
        // more than once, and the caller is left to close every stream it gets.
        return new InputSupplier<InputStream>() {

            @Override
            public InputStream getInput() throws IOException {

                return getInputStream();
            }
        };
    }
}
