/*
 * Two icon tile sizes, each carrying the size number passed in when a pod image URI is built.
 */
package com.sylaza.beluga.pods;

public enum IconTileSize {
    MEDIUM(100),
    LARGE(200);

    private int sizeToFetch;
    private IconTileSize(int sizeToFetch) {
        this.sizeToFetch = sizeToFetch;
    }

    public int getSizeToFetch() {
        return sizeToFetch;
    }
}
