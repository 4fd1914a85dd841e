/*
 * Mutable holder for the values of a pod create or modify request. Setters return this so calls
 * chain, and build() passes the builder itself to CreateOrModifyPodParams. Nothing is checked or
 * trimmed here: strings, coordinates and collections are kept exactly as given, including null.
 */
package com.sylaza.beluga.server;

import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;

import java.util.List;
import java.util.Set;

/**
 * Builder for CreateOrModifyPodParams. Every field starts null, meaning not given.
 */
public class CreateOrModifyPodParamsBuilder {
    private String title;
    private String when;
    private String where;
    private String address;
    private String timeZone;
    /**
     * Boxed Double so null can mean no coordinate, distinct from 0.0, which is a real position.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Stored by reference: changing the list after setInvitees but before build() changes what
     * build() copies.
     */
    private List<PickedContactWithIdentifiers> invitees;
    private Set<String> userIdsToRemove;

    public CreateOrModifyPodParamsBuilder() {
    }

    public String getTitle() {
        return title;
    }

    public CreateOrModifyPodParamsBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getWhen() {
        return when;
    }

    public CreateOrModifyPodParamsBuilder setWhen(String when) {
        this.when = when;
        return this;
    }

    public String getWhere() {
        return where;
    }

    public CreateOrModifyPodParamsBuilder setWhere(String where) {
        this.where = where;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public CreateOrModifyPodParamsBuilder setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public CreateOrModifyPodParamsBuilder setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public Double getLatitude() {
        return latitude;
    }

    public CreateOrModifyPodParamsBuilder setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public Double getLongitude() {
        return longitude;
    }

    public CreateOrModifyPodParamsBuilder setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    /**
     * Returns the same list that was set, not a copy, or null if none was set.
     */
    public List<PickedContactWithIdentifiers> getInvitees() {
        return invitees;
    }

    public CreateOrModifyPodParamsBuilder setInvitees(List<PickedContactWithIdentifiers> invitees) {
        this.invitees = invitees;
        return this;
    }

    public Set<String> getUserIdsToRemove() {
        return userIdsToRemove;
    }

    /**
     * A Set, so a user id added twice is kept only once; like the list, it is stored by reference
     * until build() copies it.
     */
    public CreateOrModifyPodParamsBuilder setUserIdsToRemove(Set<String> userIdsToRemove) {
        this.userIdsToRemove = userIdsToRemove;
        return this;
    }

    /**
     * Returns a new instance on each call; the collections are copied.
     */
    public CreateOrModifyPodParams build() {
        return new CreateOrModifyPodParams(this);
    }
}
