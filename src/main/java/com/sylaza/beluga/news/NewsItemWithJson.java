/*
 * Pairs a parsed NewsItem with the JSON string it came from, so both can be returned through
 * ItemWithJson and sent across an Android Parcel together.
 */
package com.sylaza.beluga.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.server.ItemWithJson;

public class NewsItemWithJson implements Parcelable, ItemWithJson<NewsItem> {
    public static final Parcelable.Creator<NewsItemWithJson> CREATOR = new Parcelable.Creator<NewsItemWithJson>() {
        @Override
        public NewsItemWithJson createFromParcel(Parcel in) {
            return new NewsItemWithJson(in);
        }

        @Override
        public NewsItemWithJson[] newArray(int size) {
            return new NewsItemWithJson[size];
        }
    };

    public NewsItemWithJson(NewsItem newsItem, String json) {
        this.newsItem = newsItem;
        this.json = json;
    }

    /**
     * Reads fields in the order writeToParcel writes them, the item first and then the string;
     * changing one order without the other mismatches the data.
     */
    private NewsItemWithJson(Parcel parcel) {
        newsItem = parcel.readParcelable(NewsItem.class.getClassLoader());
        json = parcel.readString();
    }

    private final NewsItem newsItem;
    private final String json;

    public NewsItem getNewsItem() {
        return newsItem;
    }

    @Override
    public NewsItem getItem() {
        return newsItem;
    }

    @Override
    public String getJson() {
        return json;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(newsItem, flags);
        parcel.writeString(json);
    }
}
