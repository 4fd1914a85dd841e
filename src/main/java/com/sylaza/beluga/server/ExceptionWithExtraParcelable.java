package com.sylaza.beluga.server;

import android.os.Parcelable;

/**
 * An exception whose Parcelable goes back to the caller with the error code, as the failed
 * result's data.
 */
public interface ExceptionWithExtraParcelable {
    public Parcelable getParcelable();
}
