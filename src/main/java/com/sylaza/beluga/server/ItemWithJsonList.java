package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.Immutable;

/**
 * A list of items that optionally also contain their JSON.
 * The lists are meant to be mutually exclusive.
 * The list stored gets allocated on first use if its not been provided to us.
 * @param <ITEM_JSON> The ItemWithJson type matching T
 * @param <T> The type of the items
 */
@Immutable
public class ItemWithJsonList<ITEM_JSON extends ItemWithJson<T>, T> implements Parcelable {
    /**
     * Not final because getItems fills it in lazily from itemsWithJson. At least one of the two
     * lists is always non-null.
     */
    private ImmutableList<T> items;
    private ImmutableList<ITEM_JSON> itemsWithJson;

    private ItemWithJsonList(ImmutableList<T> items, ImmutableList<ITEM_JSON> itemsWithJson) {
        // Requires at least one representation, because size, isEmpty and getItems depend on it.
        // Two nulls throw IllegalArgumentException.
        Preconditions.checkArgument(items != null || itemsWithJson != null);
        this.items = items;
        this.itemsWithJson = itemsWithJson;
    }

    private ItemWithJsonList(Parcel parcel) {
        throw new RuntimeException("TODO");
    }

    /**
     * Constructor with items-with-JSON
     * @param itemsWithJson    The items with JSON
     * @param <ITEM_JSON> The ItemWithJson type matching T
     * @param <T> The type of the items
     * @return new ItemWithJsonList
     */
    public static <ITEM_JSON extends ItemWithJson<T>, T> ItemWithJsonList<ITEM_JSON, T> forItemsWithJson(ImmutableList<ITEM_JSON> itemsWithJson) {
        // items stays null until getItems derives it.
        return new ItemWithJsonList<>(null, itemsWithJson);
    }

    /**
     * Constructor with items
     * @param items The items
     * @param <ITEM_JSON> The ItemWithJson type matching T
     * @param <T> The type of the items
     * @return new ItemWithJsonList
     */
    public static <ITEM_JSON extends ItemWithJson<T>, T> ItemWithJsonList<ITEM_JSON, T> forItems(ImmutableList<T> items) {
        // itemsWithJson stays null, so getItemsWithJson returns null for this list.
        return new ItemWithJsonList<>(items, null);
    }

    /**
     * Constructor with both representations
     * Normally, you would want to use either forItemsWithJson or forItems, but this constructor is used if you have both
     * @param items The items
     * @param itemsWithJson The items with JSON
     * @param <ITEM_JSON> The ItemWithJson type matching T
     * @param <T> The type of the items
     * @return new ItemWithJsonList
     */
    public static <ITEM_JSON extends ItemWithJson<T>, T> ItemWithJsonList<ITEM_JSON, T> forBoth(ImmutableList<ITEM_JSON> itemsWithJson,
                                                                                                ImmutableList<T> items) {
        // Both lists are stored as given, and nothing checks that their sizes or contents match.
        return new ItemWithJsonList<>(items, itemsWithJson);
    }

    /**
     * Returns a list of T. This transforms ItemsWithJson into items if have not done so before.
     * @return the items
     */
    public ImmutableList<T> getItems() {
        // The first call converts each ItemWithJson through getItem and caches the result. For
        // example, three JSON-backed items give a cached list of their three getItem values.
        if (items == null) {
            ImmutableList.Builder<T> builder = ImmutableList.builder();
            for (ITEM_JSON itemWithJson : itemsWithJson) {
                builder.add(itemWithJson.getItem());
            }
            items = builder.build();
        }
        return items;
    }

    /**
     * Returns a list of items-with-JSON
     * @return the items with JSON
     */
    public ImmutableList<ITEM_JSON> getItemsWithJson() {
        // Null for lists made by forItems, because this list is never derived from items.
        return itemsWithJson;
    }

    public int size() {
        // Prefers items when present. With forBoth, the size of items wins even if itemsWithJson
        // differs.
        return items != null ? items.size() : itemsWithJson.size();
    }

    public boolean isEmpty() {
        return items != null ? items.isEmpty() : itemsWithJson.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(items);
        parcel.writeList(itemsWithJson);
    }

    public static final Creator<ItemWithJsonList> CREATOR = new Creator<ItemWithJsonList>() {
        @Override
        public ItemWithJsonList createFromParcel(Parcel parcel) {
            return new ItemWithJsonList(parcel);
        }

        @Override
        public ItemWithJsonList[] newArray(int size) {
            return new ItemWithJsonList[size];
        }
    };
}
