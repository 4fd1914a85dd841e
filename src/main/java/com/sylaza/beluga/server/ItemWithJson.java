package com.sylaza.beluga.server;

/**
 * Interface for items that are also backed by their JSON
 * @param <T> The type of the bare item matching this instance of ItemWithJson
 */
public interface ItemWithJson<T> {
    /**
     * The bare item. ItemWithJsonList.getItems uses it to derive the plain list.
     */
    T getItem();
    String getJson();
}
