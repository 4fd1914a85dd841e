/*
 * Gathers PodUpdate values in mutable form. build() passes the builder to the PodUpdate
 * constructor, which copies each field as is with no checks, so any field may be left unset as
 * null, 0 or false.
 */
package com.sylaza.beluga.pods;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class PodUpdateBuilder {
    private String podId;
    private long creationTimeMicroSeconds;
    private String userId;
    private int index;
    private String text;
    private String html;
    private String firstName;
    private String lastName;
    private boolean hasImage;
    /**
     * Longitude and latitude are set separately; a PodUpdate built with just one of them reports
     * no location and parcels neither.
     */
    private Double longitude;
    private Double latitude;
    private String via;
    private boolean isAdminUpdate;
    /**
     * Copied by reference into the PodUpdate; null means the update has no poll and it is
     * parcelled as null.
     */
    private Poll poll;

    public String getPodId() {
        return podId;
    }

    /**
     * Returns void, as does setAdminUpdate, so neither can be chained with the other setters.
     */
    public void setPodId(String podId) {
        this.podId = podId;
    }

    public long getCreationTimeMicroSeconds() {
        return creationTimeMicroSeconds;
    }

    /**
     * The value is in microseconds; PodUpdate.getCreationTime divides it by 1000 to give
     * milliseconds.
     */
    public PodUpdateBuilder setCreationTimeMicroSeconds(long creationTimeMicroSeconds) {
        this.creationTimeMicroSeconds = creationTimeMicroSeconds;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public PodUpdateBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public PodUpdateBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getText() {
        return text;
    }

    public PodUpdateBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public String getHtml() {
        return html;
    }

    public PodUpdateBuilder setHtml(String html) {
        this.html = html;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public PodUpdateBuilder setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public PodUpdateBuilder setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public boolean getHasImage() {
        return hasImage;
    }

    public PodUpdateBuilder setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
        return this;
    }

    public Double getLongitude() {
        return longitude;
    }

    public PodUpdateBuilder setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    public Double getLatitude() {
        return latitude;
    }

    public PodUpdateBuilder setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public String getVia() {
        return via;
    }

    public PodUpdateBuilder setVia(String via) {
        this.via = via;
        return this;
    }

    public boolean getAdminUpdate() {
        return isAdminUpdate;
    }

    public void setAdminUpdate(boolean adminUpdate) {
        isAdminUpdate = adminUpdate;
    }

    public Poll getPoll() {
        return poll;
    }

    public PodUpdateBuilder setPoll(Poll poll) {
        this.poll = poll;
        return this;
    }

    /**
     * Returns a new PodUpdate on each call; the builder keeps its values and can be changed and
     * built again.
     */
    public PodUpdate build() {
        return new PodUpdate(this);
    }
}
