/*
 * Holds a page of search results and its images as immutable values that can cross process or
 * activity boundaries as Parcels. Each class writes its fields in writeToParcel and reads them
 * back in its private Parcel constructor, so the two must keep the same field order. The outer
 * class writes start and then the typed list, and Image writes url and then thumbUrl. The list is
 * copied into an ImmutableList on both construction paths.
 */
package com.sylaza.beluga.images;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * One page of image search results: the index of its first image and the images.
 */
@Immutable
public class ImageSearchResult implements Parcelable {

  private final int start;
  private final ImmutableList<Image> images;

  public ImageSearchResult(int start, List<Image> images) {
    this.start = start;
    // copyOf takes a snapshot, so later changes to the caller's list don't show here, and it
    // throws NullPointerException on a null element.
    this.images = ImmutableList.copyOf(images);
  }

  private ImageSearchResult(Parcel in) {
    start = in.readInt();
    // Reads back the count and the elements that writeTypedList wrote, building each one through
    // Image.CREATOR.
    images = ImmutableList.copyOf(in.createTypedArrayList(Image.CREATOR));
  }

  public int getStart() {
    return start;
  }

  public ImmutableList<Image> getImages() {
    return images;
  }

  @Override
  public int describeContents() {
    // Neither class writes file descriptors, so there are no special contents to flag.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(start);
    parcel.writeTypedList(images);
  }

  /**
   * Android finds this public static field by its name CREATOR when unparceling.
   */
  public static final Parcelable.Creator<ImageSearchResult> CREATOR =
      new Parcelable.Creator<ImageSearchResult>() {
        public ImageSearchResult createFromParcel(Parcel in) {
          return new ImageSearchResult(in);
        }

        public ImageSearchResult[] newArray(int size) {
          return new ImageSearchResult[size];
        }
      };

  /**
   * A found image: the full image's url and its thumbnail's url.
   */
  @Immutable
  public static class Image implements Parcelable {
    private final String url;
    private final String thumbUrl;

    public Image(String url, String thumbUrl) {
      this.url = url;
      this.thumbUrl = thumbUrl;
    }

    private Image(Parcel in) {
      // Must match the order in writeToParcel: url, then thumbUrl.
      url = in.readString();
      thumbUrl = in.readString();
    }

    public String getUrl() {
      return url;
    }

    public String getThumbUrl() {
      return thumbUrl;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(url);
      parcel.writeString(thumbUrl);
    }

    public static final Parcelable.Creator<Image> CREATOR =
        new Parcelable.Creator<Image>() {
          public Image createFromParcel(Parcel in) {
            return new Image(in);
          }

          public Image[] newArray(int size) {
            return new Image[size];
          }
        };
  }
}
