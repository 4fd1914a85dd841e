/*
 * Mutable holder for PickPhotoParams values. Each setter returns this, so calls chain, and build()
 * passes the builder itself to PickPhotoParams, which copies the current values through the
 * getters. One builder can build several times; each result is a snapshot of the values at that
 * moment.
 */
package com.sylaza.beluga.photos;

/**
 * Builder for PickPhotoParams.
 */
public class PickPhotoParamsBuilder {
    /**
     * Defaults are the camera, no title and no cropping.
     */
    private PickPhotoParams.Source source = PickPhotoParams.Source.CAMERA;
    /**
     * Null until set; the crop ints stay 0 and forceCropping false unless set.
     */
    private String pickTitle;
    private boolean forceCropping;
    private int desiredCropSizeX;
    private int desiredCropSizeY;
    private int desiredCropAspectRatioX;
    private int desiredCropAspectRatioY;

    public PickPhotoParamsBuilder() {
    }

    public PickPhotoParams.Source getSource() {
        return source;
    }

    /**
     * No null check; a null source reaches PickPhotoParams unchanged.
     */
    public PickPhotoParamsBuilder setSource(PickPhotoParams.Source source) {
        this.source = source;
        return this;
    }

    public String getPickTitle() {
        return pickTitle;
    }

    public PickPhotoParamsBuilder setPickTitle(String pickTitle) {
        this.pickTitle = pickTitle;
        return this;
    }

    public boolean getForceCropping() {
        return forceCropping;
    }

    public PickPhotoParamsBuilder setForceCropping(boolean forceCropping) {
        this.forceCropping = forceCropping;
        return this;
    }

    public int getDesiredCropSizeX() {
        return desiredCropSizeX;
    }

    public PickPhotoParamsBuilder setDesiredCropSizeX(int desiredCropSizeX) {
        this.desiredCropSizeX = desiredCropSizeX;
        return this;
    }

    public int getDesiredCropSizeY() {
        return desiredCropSizeY;
    }

    public PickPhotoParamsBuilder setDesiredCropSizeY(int desiredCropSizeY) {
        this.desiredCropSizeY = desiredCropSizeY;
        return this;
    }

    public int getDesiredCropAspectRatioX() {
        return desiredCropAspectRatioX;
    }

    public PickPhotoParamsBuilder setDesiredCropAspectRatioX(int desiredCropAspectRatioX) {
        this.desiredCropAspectRatioX = desiredCropAspectRatioX;
        return this;
    }

    public int getDesiredCropAspectRatioY() {
        return desiredCropAspectRatioY;
    }

    public PickPhotoParamsBuilder setDesiredCropAspectRatioY(int desiredCropAspectRatioY) {
        this.desiredCropAspectRatioY = desiredCropAspectRatioY;
        return this;
    }

    /**
     * Returns a new object on each call; the builder stays usable, and since all fields are
     * primitives, a String or an enum, later setter calls do not change objects already built.
     */
    public PickPhotoParams build() {
        return new PickPhotoParams(this);
    }
}
