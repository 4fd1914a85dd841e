/*
 * Reads an attachment whose Uri has the file scheme straight from the local filesystem, using only
 * the Uri's path. The constructor rejects other schemes with IllegalArgumentException.
 */
package com.sylaza.beluga.attachments;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileAttachment extends Attachment {

    public FileAttachment(Context context, Uri uri) {

        super(context, uri);

        Preconditions.checkArgument(Objects.equal("file", uri.getScheme()));
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {

        return new FileInputStream(getUri().getPath());
    }

    @Override
    public InputSupplier<? extends InputStream> getInputSupplier() {

        // Guava's supplier opens a new FileInputStream on the same path each time input is asked
        // for.
        return Files.newInputStreamSupplier(new File(getUri().getPath()));
    }
}
