/*
 * Carries a news response: the freshness and timestamp data kept by BaseResult, a list of news
 * items that may hold bare items, items with their JSON, or both, and a flag for incremental
 * results. It is built with the public constructor or rebuilt from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor must handle fields in the same order: base fields
 * first, then the list, then the flag.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.news.NewsItem;
import com.sylaza.beluga.news.NewsItemWithJson;
import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.Immutable;

/**
 * Result for getNews
 */
@Immutable
public class GetNewsResult extends BaseResult implements Parcelable {
    private final ItemWithJsonList<NewsItemWithJson, NewsItem> newsItemList;
    private final boolean isIncrementalResults;

    public GetNewsResult(DataFreshnessResult dataFreshness,
                         ItemWithJsonList<NewsItemWithJson, NewsItem> newsItemList,
                         boolean isIncrementalResults,
                         long timestampServerMicroseconds,
                         long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);

        this.newsItemList = newsItemList;
        this.isIncrementalResults = isIncrementalResults;
    }

    private GetNewsResult(Parcel parcel) {
        super(parcel);
        newsItemList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
        // The flag travels as an int, 1 for true and 0 for false, to match writeToParcel, and any
        // non-zero value reads back as true.
        isIncrementalResults = parcel.readInt() != 0;
    }

    public ItemWithJsonList<NewsItemWithJson, NewsItem> getNewsItemList() {
        return newsItemList;
    }

    /**
     * Returns null when the list was created with bare items only through forItems, because
     * ItemWithJsonList then keeps no JSON list.
     */
    public ImmutableList<NewsItemWithJson> getNewsItemsWithJson() {
        return newsItemList.getItemsWithJson();
    }

    /**
     * When the list holds only items with JSON, the first call builds the bare items from each
     * entry's getItem and caches them inside the list for later calls.
     */
    public ImmutableList<NewsItem> getNewsItems() {
        return newsItemList.getItems();
    }

    public boolean isIncrementalResults() {
        return isIncrementalResults;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(newsItemList, flags);
        parcel.writeInt(isIncrementalResults ? 1 : 0);
    }

    public static final Parcelable.Creator<GetNewsResult> CREATOR = new Parcelable.Creator<GetNewsResult>() {
        @Override
        public GetNewsResult createFromParcel(Parcel parcel) {
            return new GetNewsResult(parcel);
        }

        @Override
        public GetNewsResult[] newArray(int size) {
            return new GetNewsResult[size];
        }
    };
}
