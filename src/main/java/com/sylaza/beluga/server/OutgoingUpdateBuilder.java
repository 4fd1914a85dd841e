package com.sylaza.beluga.server;

import android.location.Location;
import android.net.Uri;

import com.sylaza.beluga.pods.Poll;

/**
 * Builder for OutgoingUpdate. Every field starts unset: null, or false for the lookup flag.
 */
public class OutgoingUpdateBuilder {
    private String podId;
    private String text;
    private boolean doLocationLookupOnSend;
    private Location location;
    private Uri imageUri;
    private Poll poll;

    public String getPodId() {
        return podId;
    }

    public OutgoingUpdateBuilder setPodId(String podId) {
        this.podId = podId;
        return this;
    }

    public String getText() {
        return text;
    }

    public OutgoingUpdateBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public boolean getDoLocationLookupOnSend() {
        return doLocationLookupOnSend;
    }

    public OutgoingUpdateBuilder setDoLocationLookupOnSend(boolean doLocationLookupOnSend) {
        this.doLocationLookupOnSend = doLocationLookupOnSend;
        return this;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Null for an update without a location.
     */
    public OutgoingUpdateBuilder setLocation(Location location) {
        this.location = location;
        return this;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * Null for an update without an image.
     */
    public OutgoingUpdateBuilder setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
        return this;
    }

    public Poll getPoll() {
        return poll;
    }

    /**
     * Null for an update without a poll.
     */
    public OutgoingUpdateBuilder setPoll(Poll poll) {
        this.poll = poll;
        return this;
    }

    /**
     * Returns a new instance on each call.
     */
    public OutgoingUpdate build() {
        return new OutgoingUpdate(this);
    }
}
