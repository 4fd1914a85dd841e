/*
 * Collects the fields of a pod summary in mutable form and turns them into an immutable PodSummary
 * through build(), which hands the builder itself to the PodSummary constructor. A builder can
 * start empty, or be filled from an existing summary with setFrom and then changed, so a modified
 * copy is made without touching the original. Nothing is checked before build(): unset strings
 * stay null, numbers zero and the flag false.
 */
package com.sylaza.beluga.pods;

import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class PodSummaryBuilder {
    private String id;
    private String title;
    private String when;
    private String where;
    private long startTimeMicroseconds;
    private long creationTimeMicroSeconds;
    private long lastPodUpdateTimeMicroSeconds;
    /**
     * These lists have no default. build() passes them to ImmutableList.copyOf, which throws
     * NullPointerException while they are null, so both must be set first through setMembers and
     * setDeletedMembers or through setFrom.
     */
    private List<PodMember> members;
    private List<PodMember> deletedMembers;
    private int updateCount;
    private long updateTimeMicroSeconds;
    private String creatorId;
    private PodUpdate lastUpdate;
    private boolean isWelcomePod;
    private String imageHash;

    /**
     * Copies every one of the fifteen fields, so no value from earlier setters survives. The
     * member lists are taken as the summary's immutable lists, and build() copies them again.
     */
    public PodSummaryBuilder setFrom(PodSummary podSummary) {
        this.id = podSummary.getId();
        this.title = podSummary.getTitle();
        this.when = podSummary.getWhen();
        this.where = podSummary.getWhere();
        // Takes getStartTimeMilliseconds into this field unchanged, so a summary rebuilt from this
        // builder keeps the same start value.
        this.startTimeMicroseconds = podSummary.getStartTimeMilliseconds();
        this.creationTimeMicroSeconds = podSummary.getCreationTimeMicroSeconds();
        this.lastPodUpdateTimeMicroSeconds = podSummary.getLastPodUpdateTimeMicroSeconds();
        this.members = podSummary.getMembers();
        this.deletedMembers = podSummary.getDeletedMembers();
        this.updateCount = podSummary.getUpdateCount();
        this.updateTimeMicroSeconds = podSummary.getUpdateTimeMicroSeconds();
        this.creatorId = podSummary.getCreatorId();
        this.lastUpdate = podSummary.getLastUpdate();
        this.isWelcomePod = podSummary.getIsWelcomePod();
        this.imageHash = podSummary.getImageHash();

        return this;
    }

    public String getId() {
        return id;
    }

    public PodSummaryBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PodSummaryBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getWhen() {
        return when;
    }

    public PodSummaryBuilder setWhen(String when) {
        this.when = when;
        return this;
    }

    public String getWhere() {
        return where;
    }

    public PodSummaryBuilder setWhere(String where) {
        this.where = where;
        return this;
    }

    public long getStartTimeMicroseconds() {
        return startTimeMicroseconds;
    }

    public PodSummaryBuilder setStartTimeMicroseconds(long startTimeMicroseconds) {
        this.startTimeMicroseconds = startTimeMicroseconds;
        return this;
    }

    public long getCreationTimeMicroSeconds() {
        return creationTimeMicroSeconds;
    }

    /**
     * Returns void unlike most setters here, so it cannot sit in a setter chain and must be called
     * as its own statement; the same holds for setDeletedMembers and setCreatorId.
     */
    public void setCreationTimeMicroSeconds(long creationTimeMicroSeconds) {
        this.creationTimeMicroSeconds = creationTimeMicroSeconds;
    }

    public long getLastPodUpdateTimeMicroSeconds() {
        return lastPodUpdateTimeMicroSeconds;
    }

    public PodSummaryBuilder setLastPodUpdateTimeMicroSeconds(long lastPodUpdateTimeMicroSeconds) {
        this.lastPodUpdateTimeMicroSeconds = lastPodUpdateTimeMicroSeconds;
        return this;
    }

    public List<PodMember> getMembers() {
        return members;
    }

    /**
     * Stores the list reference. It is copied only when build() runs, so edits to the caller's
     * list made before then end up in the summary.
     */
    public PodSummaryBuilder setMembers(List<PodMember> members) {
        this.members = members;
        return this;
    }

    public List<PodMember> getDeletedMembers() {
        return deletedMembers;
    }

    public void setDeletedMembers(List<PodMember> deletedMembers) {
        this.deletedMembers = deletedMembers;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public PodSummaryBuilder setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
        return this;
    }

    public long getUpdateTimeMicroSeconds() {
        return updateTimeMicroSeconds;
    }

    public PodSummaryBuilder setUpdateTimeMicroSeconds(long updateTimeMicroSeconds) {
        this.updateTimeMicroSeconds = updateTimeMicroSeconds;
        return this;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public PodUpdate getLastUpdate() {
        return lastUpdate;
    }

    public PodSummaryBuilder setLastUpdate(PodUpdate lastUpdate) {
        this.lastUpdate = lastUpdate;
        return this;
    }

    public boolean getIsWelcomePod() {
        return isWelcomePod;
    }

    public PodSummaryBuilder setIsWelcomePod(boolean isWelcomePod) {
        this.isWelcomePod = isWelcomePod;
        return this;
    }

    public String getImageHash() {
        return imageHash;
    }

    public PodSummaryBuilder setImageHash(String hash) {
        this.imageHash = hash;
        return this;
    }

    /**
     * Each call creates a new summary from the current values, and the builder stays usable for
     * further changes and builds.
     */
    public PodSummary build() {
        return new PodSummary(this);
    }
}
