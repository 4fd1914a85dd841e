/*
 * Carries a device Location together with its geocoded Address between components as one
 * Parcelable. Both parts are written with writeParcelable, which records each object's class name
 * so that readParcelable can rebuild it. That is why the reading side passes a class loader.
 */
package com.sylaza.beluga.location;

import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * A device location plus the address it was geocoded to. The address is null when geocoding
 * gave nothing.
 */
@Immutable
public class LocationResult implements Parcelable {
    private final Location location;
    private final Address address;

    public LocationResult(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    /**
     * Same order as writeToParcel: location, then address.
     */
    private LocationResult(Parcel parcel) {
        // Both are framework classes, so their own class loaders can resolve them; a null written
        // by writeParcelable reads back as null, which keeps the missing-address case.
        location = parcel.readParcelable(Location.class.getClassLoader());
        address = parcel.readParcelable(Address.class.getClassLoader());
    }

    public Location getLocation() {
        return location;
    }

    public Address getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The flags are passed through unchanged to both nested objects.
        parcel.writeParcelable(location, flags);
        parcel.writeParcelable(address, flags);
    }

    public static final Parcelable.Creator<LocationResult> CREATOR = new Parcelable.Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel parcel) {
            return new LocationResult(parcel);
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };
}
