/*
 * Backend error raised when a Facebook login needs registration; it carries the profile and hands
 * it out as a Parcelable through ExceptionWithExtraParcelable.
 */
package com.sylaza.beluga.protocol;

import android.os.Parcelable;

import com.sylaza.beluga.server.ExceptionWithExtraParcelable;
import com.sylaza.beluga.server.FacebookLoginProfileInfo;

public class FacebookLoginNeedMoreInfoException extends BackendException
        implements ExceptionWithExtraParcelable {
    private final FacebookLoginProfileInfo info;

    public FacebookLoginNeedMoreInfoException(FacebookLoginProfileInfo info) {
        this.info = info;
    }

    @Override
    public Parcelable getParcelable() {
        return info;
    }
}
