/*
 * Collects PodMember fields through setters that return the builder for chaining, then build()
 * hands the builder to the PodMember constructor, which reads the values back through the getters.
 * Fields never set keep Java defaults: null strings and location, zero counts and false flags.
 */
package com.sylaza.beluga.pods;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Builder class for {@link PodMember}.
 */
@NotThreadSafe
public class PodMemberBuilder {
    private String userId;
    private String podId;
    private int numUpdates;
    private int lastReadIndex;
    private boolean deleted;
    private boolean alertsDisabled;
    private boolean isInvite;
    private String becameUserId;
    private BLocation location;

    public String getUserId() {
        return userId;
    }

    public PodMemberBuilder setUserId(String id) {
        this.userId = id;
        return this;
    }

    public String getPodId() {
        return podId;
    }

    public PodMemberBuilder setPodId(String podId) {
        this.podId = podId;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    public PodMemberBuilder setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public int getLastReadIndex() {
        return lastReadIndex;
    }

    public PodMemberBuilder setLastReadIndex(int lastReadIndex) {
        this.lastReadIndex = lastReadIndex;
        return this;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public PodMemberBuilder setDeleted(boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public boolean getAlertsDisabled() {
        return alertsDisabled;
    }

    public PodMemberBuilder setAlertsDisabled(boolean alertsDisabled) {
        this.alertsDisabled = alertsDisabled;
        return this;
    }

    public boolean getIsInvite() {
        return isInvite;
    }

    public PodMemberBuilder setIsInvite(boolean isInvite) {
        this.isInvite = isInvite;
        return this;
    }

    public String getBecameUserId() {
        return becameUserId;
    }

    public PodMemberBuilder setBecameUserId(String becameUserId) {
        this.becameUserId = becameUserId;
        return this;
    }

    public BLocation getLocation() {
        return location;
    }

    /**
     * Returns void, unlike the other setters, so this call cannot sit inside a chain.
     */
    public void setLocation(BLocation location) {
        this.location = location;
    }

    /**
     * Each call makes a new PodMember from the current values, so one builder can produce several
     * members, with edits between calls.
     */
    public PodMember build() {
        return new PodMember(this);
    }
}
