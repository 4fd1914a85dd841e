/*
 * Holds one immutable news entry: a type string that decides how it is shown and acted on, an id,
 * a creation time in microseconds, text, an optional user, URL and call-to-action. Instances come
 * from NewsItemBuilder through the package-private constructor, or from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor must keep the same field order, since fields are read
 * back by position.
 */
package com.sylaza.beluga.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.User;

import javax.annotation.concurrent.Immutable;

/** Class representing one item in news. */
@Immutable
public class NewsItem implements Parcelable {

  private final String type;
  private final String id;
  private final long creationTimeMicroSeconds;
  private final String text;
  private final User user;
  private final String url;
  private final String callToAction;
  
  NewsItem(NewsItemBuilder builder) {
    this.type = builder.getType();
    this.id = builder.getId();
    this.creationTimeMicroSeconds = builder.getCreationTimeMicroSeconds();
    this.text = builder.getText();
    this.user = builder.getUser();
    this.url = builder.getUrl();
    this.callToAction = builder.getCallToAction();
  }
  
  private NewsItem(Parcel in) {
    type = in.readString();
    id = in.readString();
    creationTimeMicroSeconds = in.readLong();
    text = in.readString();
    // The user is read with User's class loader so its own Parcelable type can be found; a null
    // written by writeParcelable comes back as null.
    user = in.readParcelable(User.class.getClassLoader());
    url = in.readString();
    callToAction = in.readString();
  }

  public static NewsItemBuilder newBuilder(){
    return new NewsItemBuilder();
  }
  
  public String getType() {
    return type;
  }
  
  public String getId() {
    return id;
  }
 
  public long getCreationTimeMicroSeconds() {
    return creationTimeMicroSeconds;
  }
  
  /**
   * Integer division truncates to milliseconds: 1,500,999 µs gives 1500 ms.
   */
  public long getCreationTime() {
    return creationTimeMicroSeconds / 1000;
  }

  public String getText() {
    return text;
  }

  public User getUser() {
    return user;
  }

  public String getUrl() {
    return url;
  }

  public String getCallToAction() {
    return callToAction;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(type);
    parcel.writeString(id);
    parcel.writeLong(creationTimeMicroSeconds);
    parcel.writeString(text);
    parcel.writeParcelable(user, i);
    parcel.writeString(url);
    parcel.writeString(callToAction);
  }

  public static final Parcelable.Creator<NewsItem> CREATOR =
      new Parcelable.Creator<NewsItem>() {

        @Override
        public NewsItem createFromParcel(Parcel parcel) {
          return new NewsItem(parcel);
        }

        @Override
        public NewsItem[] newArray(int i) {
          return new NewsItem[i];
        }
      };
}
