/*
 * Holds one outgoing update to a pod as a Parcelable value. The package-private constructor copies
 * each field out of an OutgoingUpdateBuilder. The Location is flattened into plain fields, and a
 * has flag sits beside each optional value. writeToParcel and the parcel constructor share one
 * fixed field order. Every numeric field is written whether or not its flag is set, so the reader
 * never branches.
 */
package com.sylaza.beluga.server;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.Poll;

import javax.annotation.concurrent.Immutable;

/**
 * An update the user is sending to a pod: text, and optionally a location, an image and a poll.
 * The location is copied out of the Location given to the builder; accuracy, speed and bearing
 * each have a has method, as on Location.
 */
@Immutable
public class OutgoingUpdate implements Parcelable {
    private final String podId;
    private final String text;
    private final boolean doLocationLookupOnSend;
    private final boolean hasLocation;
    private final double latitude;
    private final double longitude;
    private final boolean hasAccuracy;
    private final float accuracy;
    private final boolean hasSpeed;
    private final float speed;
    private final boolean hasBearing;
    private final float bearing;
    private final Uri imageUri;
    private final Poll poll;

    OutgoingUpdate(OutgoingUpdateBuilder builder) {
        this.podId = builder.getPodId();
        this.text = builder.getText();
        this.doLocationLookupOnSend = builder.getDoLocationLookupOnSend();
        Location location = builder.getLocation();
        // With a null location, hasLocation is false, latitude and longitude are 0.0, and all
        // three optional flags are false with their values at 0.0f.
        this.hasLocation = location != null;
        this.latitude = hasLocation ? location.getLatitude() : 0.0;
        this.longitude = hasLocation ? location.getLongitude() : 0.0;
        // The && stops at hasLocation, so hasAccuracy, hasSpeed and hasBearing are never called on
        // a null Location.
        this.hasAccuracy = hasLocation && location.hasAccuracy();
        // An unset value is stored as 0.0f, which a real reading can also have. Callers must check
        // hasAccuracy rather than test the value itself.
        this.accuracy = hasAccuracy ? location.getAccuracy() : 0.0f;
        this.hasSpeed = hasLocation && location.hasSpeed();
        this.speed = hasSpeed ? location.getSpeed() : 0.0f;
        this.hasBearing = hasLocation && location.hasBearing();
        this.bearing = hasBearing ? location.getBearing() : 0.0f;
        this.imageUri = builder.getImageUri();
        this.poll = builder.getPoll();
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private OutgoingUpdate(Parcel in) {
        podId = in.readString();
        text = in.readString();
        // Booleans travel as ints, and any nonzero value reads back as true.
        doLocationLookupOnSend = in.readInt() != 0;
        hasLocation = in.readInt() != 0;
        // The coordinates are read even when hasLocation is false, because writeToParcel always
        // writes them. Skipping these reads would shift every field after them.
        latitude = in.readDouble();
        longitude = in.readDouble();
        hasAccuracy = in.readInt() != 0;
        accuracy = in.readFloat();
        hasSpeed = in.readInt() != 0;
        speed = in.readFloat();
        hasBearing = in.readInt() != 0;
        bearing = in.readFloat();
        // Both reads pass the class loader of the expected type. A null image or poll is written
        // as a null marker and reads back as null.
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        poll = in.readParcelable(Poll.class.getClassLoader());
    }

    public String getPodId() {
        return podId;
    }

    public String getText() {
        return text;
    }

    /**
     * False for null or empty text.
     */
    public boolean hasText() {
        return text != null && text.length() > 0;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public boolean hasImagePath() {
        // Only tests that a Uri is present. It does not check what the Uri points to.
        return imageUri != null;
    }

    public Poll getPoll() {
        return poll;
    }

    public boolean hasPoll() {
        return poll != null;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public boolean hasSpeed() {
        return hasSpeed;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean hasBearing() {
        return hasBearing;
    }

    public float getBearing() {
        return bearing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(podId);
        dest.writeString(text);
        dest.writeInt(doLocationLookupOnSend ? 1 : 0);
        dest.writeInt(hasLocation ? 1 : 0);
        // Written unconditionally, as 0.0 when there is no location, to match the unconditional
        // reads in the parcel constructor.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(hasAccuracy ? 1 : 0);
        dest.writeFloat(accuracy);
        dest.writeInt(hasSpeed ? 1 : 0);
        dest.writeFloat(speed);
        dest.writeInt(hasBearing ? 1 : 0);
        dest.writeFloat(bearing);
        // The Uri and the Poll are written last, in the same order the parcel constructor reads
        // them.
        dest.writeParcelable(imageUri, flags);
        dest.writeParcelable(poll, flags);
    }

    public static final Parcelable.Creator<OutgoingUpdate> CREATOR = new Parcelable.Creator<OutgoingUpdate>() {
        @Override
        public OutgoingUpdate createFromParcel(Parcel in) {
            return new OutgoingUpdate(in);
        }

        @Override
        public OutgoingUpdate[] newArray(int size) {
            return new OutgoingUpdate[size];
        }
    };
}
