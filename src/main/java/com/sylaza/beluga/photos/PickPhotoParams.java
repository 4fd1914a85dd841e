/*
 * Immutable options for picking a photo, made by PickPhotoParamsBuilder or rebuilt from a Parcel.
 * Each constructor fills all seven fields: from the builder's getters, or by reading the parcel in
 * the order writeToParcel wrote it. withSource makes the changed copy by running every current
 * value back through a new builder. Any field added later must go into the builder constructor,
 * withSource, writeToParcel and the Parcel constructor, or it is lost on copying or parcelling.
 */
package com.sylaza.beluga.photos;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * What PickPhotoOperation should pick: the source, the title of the choice dialog, and whether
 * and how to crop the picture. A size or aspect ratio of 0 means "not given".
 */
@Immutable
public class PickPhotoParams implements Parcelable {

    /**
     * Parcelled with writeSerializable, which for an enum carries the constant's name.
     */
    public enum Source {
        CAMERA,
        GALLERY,
        IMAGE_SEARCH
    }

    private final Source source;
    private final String pickTitle;
    private final boolean forceCropping;
    private final int desiredCropSizeX;
    private final int desiredCropSizeY;
    private final int desiredCropAspectRatioX;
    private final int desiredCropAspectRatioY;

    public static PickPhotoParamsBuilder newBuilder() {
        return new PickPhotoParamsBuilder();
    }

    /**
     * Package-private, so outside the package instances come only from
     * PickPhotoParamsBuilder.build(); values are read once here, so later builder changes do not
     * reach this object.
     */
    PickPhotoParams(PickPhotoParamsBuilder builder) {
        this.source = builder.getSource();
        this.pickTitle = builder.getPickTitle();
        this.forceCropping = builder.getForceCropping();
        this.desiredCropSizeX = builder.getDesiredCropSizeX();
        this.desiredCropSizeY = builder.getDesiredCropSizeY();
        this.desiredCropAspectRatioX = builder.getDesiredCropAspectRatioX();
        this.desiredCropAspectRatioY = builder.getDesiredCropAspectRatioY();
    }

    /**
     * Same order as writeToParcel.
     */
    private PickPhotoParams(Parcel parcel) {
        source = (Source) parcel.readSerializable();
        pickTitle = parcel.readString();
        // Any nonzero int reads as true; writeToParcel writes 1 or 0.
        forceCropping = parcel.readInt() != 0;
        desiredCropSizeX = parcel.readInt();
        desiredCropSizeY = parcel.readInt();
        desiredCropAspectRatioX = parcel.readInt();
        desiredCropAspectRatioY = parcel.readInt();
    }

    /**
     * A copy of these params with another source; used once the user has chosen one in the dialog.
     */
    PickPhotoParams withSource(Source newSource) {
        // Every field except source is passed through unchanged; a field left out here would fall
        // back to the builder default (for example 0 for a crop size).
        return newBuilder()
                .setSource(newSource)
                .setPickTitle(pickTitle)
                .setForceCropping(forceCropping)
                .setDesiredCropSizeX(desiredCropSizeX)
                .setDesiredCropSizeY(desiredCropSizeY)
                .setDesiredCropAspectRatioX(desiredCropAspectRatioX)
                .setDesiredCropAspectRatioY(desiredCropAspectRatioY)
                .build();
    }

    public Source getSource() {
        return source;
    }

    public String getPickTitle() {
        return pickTitle;
    }

    public boolean getForceCropping() {
        return forceCropping;
    }

    public int getDesiredCropSizeX() {
        return desiredCropSizeX;
    }

    public int getDesiredCropSizeY() {
        return desiredCropSizeY;
    }

    public int getDesiredCropAspectRatioX() {
        return desiredCropAspectRatioX;
    }

    public int getDesiredCropAspectRatioY() {
        return desiredCropAspectRatioY;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(source);
        parcel.writeString(pickTitle);
        parcel.writeInt(forceCropping ? 1 : 0);
        parcel.writeInt(desiredCropSizeX);
        parcel.writeInt(desiredCropSizeY);
        parcel.writeInt(desiredCropAspectRatioX);
        parcel.writeInt(desiredCropAspectRatioY);
    }

    /**
     * Android's Parcel looks up this public static field named CREATOR to rebuild instances, using
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<PickPhotoParams> CREATOR =
            new Parcelable.Creator<PickPhotoParams>() {

                public PickPhotoParams createFromParcel(Parcel in) {
                    return new PickPhotoParams(in);
                }

                public PickPhotoParams[] newArray(int size) {
                    return new PickPhotoParams[size];
                }
            };
}
