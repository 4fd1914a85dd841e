package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Date;

import javax.annotation.concurrent.Immutable;

/**
 * A copy of an HTTP cookie that can travel in a Parcel: name, value, domain, path, version, the
 * secure flag and the expiry date (null for a session cookie).
 */
@Immutable
public class ParcelableCookie implements Parcelable {
    private final String name;
    private final String value;
    private final String domain;
    private final String path;
    private final int version;
    private final boolean secure;
    /**
     * Milliseconds since the epoch, or null when the cookie has no expiry date.
     */
    private final Long expiryTimeMs;

    public ParcelableCookie(Cookie cookie) {
        this.name = cookie.getName();
        this.value = cookie.getValue();
        this.domain = cookie.getDomain();
        this.path = cookie.getPath();
        this.version = cookie.getVersion();
        this.secure = cookie.isSecure();
        Date expiryDate = cookie.getExpiryDate();
        this.expiryTimeMs = expiryDate != null ? expiryDate.getTime() : null;
    }

    /**
     * Same order as writeToParcel. An int flag comes before the expiry: 0 means none.
     */
    private ParcelableCookie(Parcel parcel) {
        name = parcel.readString();
        value = parcel.readString();
        domain = parcel.readString();
        path = parcel.readString();
        version = parcel.readInt();
        secure = parcel.readInt() != 0;
        expiryTimeMs = (parcel.readInt() != 0) ? parcel.readLong() : null;
    }

    /**
     * Makes a new cookie with the copied fields.
     */
    public Cookie toCookie() {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setVersion(version);
        cookie.setSecure(secure);
        cookie.setExpiryDate(expiryTimeMs != null ? new Date(expiryTimeMs) : null);
        return cookie;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(value);
        parcel.writeString(domain);
        parcel.writeString(path);
        parcel.writeInt(version);
        parcel.writeInt(secure ? 1 : 0);
        if (expiryTimeMs != null) {
            parcel.writeInt(1);
            parcel.writeLong(expiryTimeMs);
        } else {
            parcel.writeInt(0);
        }
    }

    public static final Parcelable.Creator<ParcelableCookie> CREATOR = new Parcelable.Creator<ParcelableCookie>() {
        @Override
        public ParcelableCookie createFromParcel(Parcel parcel) {
            return new ParcelableCookie(parcel);
        }

        @Override
        public ParcelableCookie[] newArray(int size) {
            return new ParcelableCookie[size];
        }
    };
}
