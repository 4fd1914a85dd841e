/*
 * Holds two href strings, one for an image and one for a landing page, in final fields so Android
 * can pass the pair between components as a Parcel. CREATOR rebuilds it through the private Parcel
 * constructor.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareImageResult implements Parcelable {
    @SuppressWarnings("PublicInnerClass")
    public static final Parcelable.Creator<ShareImageResult> CREATOR = new Creator<ShareImageResult>() {
        public ShareImageResult createFromParcel(Parcel in) {
            return new ShareImageResult(in);
        }

        public ShareImageResult[] newArray(int size) {
            return new ShareImageResult[size];
        }
    };
    private final String hrefImage;
    private final String hrefLandingPage;

    public ShareImageResult(String hrefImage, String hrefLandingPage) {
        this.hrefImage = hrefImage;
        this.hrefLandingPage = hrefLandingPage;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them; swapping either side would
     * swap the two hrefs on the receiving end.
     */
    private ShareImageResult(Parcel in) {
        hrefImage = in.readString();
        hrefLandingPage = in.readString();
    }

    public String getHrefImage() {
        return hrefImage;
    }

    public String getHrefLandingPage() {
        return hrefLandingPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(hrefImage);
        parcel.writeString(hrefLandingPage);
    }
}
