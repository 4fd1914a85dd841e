/*
 * Holds an immutable snapshot of a pod (text fields, timestamps, live and deleted member lists,
 * the last update and a welcome flag) and passes it between Android processes as a Parcelable.
 * Instances come either from PodSummaryBuilder, whose member lists are copied into immutable
 * lists, or from a Parcel, whose fields are read back in exactly the order writeToParcel writes
 * them. Both constructors rebuild a user-id lookup map from the members instead of storing it. Two
 * filtered member lists are computed lazily on first request and then reused.
 */
package com.sylaza.beluga.pods;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.common.StringUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.AbstractList;
import java.util.List;

import javax.annotation.concurrent.Immutable;

@Immutable
public class PodSummary implements Parcelable {
    private final String id;
    private final String title;
    private final String when;
    private final String where;
    private final long startTimeMilliseconds;
    private final long creationTimeMicroSeconds;
    private final long lastPodUpdateTimeMicroSeconds;
    private final ImmutableList<PodMember> members;
    private final ImmutableList<PodMember> deletedMembers;
    private final int updateCount;
    private final long updateTimeMicroSeconds;
    private final String creatorId;
    private final ImmutableMap<String, PodMember> membersById;
    private final PodUpdate lastUpdate;
    private final boolean isWelcomePod;

    /**
     * Lazy caches filled by their getters; null means not computed yet. They are neither final nor
     * parcelled, so an unparcelled copy computes them afresh.
     */
    private ImmutableList<PodMember> invitesWithoutBecames;
    private ImmutableList<PodMember> membersWithoutInvites;

    private final String imageHash;

    PodSummary(PodSummaryBuilder builder) {
        id = builder.getId();
        title = builder.getTitle();
        when = builder.getWhen();
        where = builder.getWhere();
        startTimeMilliseconds = builder.getStartTimeMicroseconds();
        creationTimeMicroSeconds = builder.getCreationTimeMicroSeconds();
        lastPodUpdateTimeMicroSeconds = builder.getLastPodUpdateTimeMicroSeconds();
        // ImmutableList.copyOf throws NullPointerException for a null list or a null element, so
        // both member lists must be set on the builder before build().
        members = ImmutableList.copyOf(builder.getMembers());
        deletedMembers = ImmutableList.copyOf(builder.getDeletedMembers());
        updateCount = builder.getUpdateCount();
        updateTimeMicroSeconds = builder.getUpdateTimeMicroSeconds();
        creatorId = builder.getCreatorId();
        lastUpdate = builder.getLastUpdate();

        // Keyed by getUserId. build() throws IllegalArgumentException if two members share an id,
        // and put throws on a null id, so such a member list fails construction.
        ImmutableMap.Builder<String, PodMember> membersByIdBuilder = ImmutableMap.builder();
        for (PodMember member : members) {
            membersByIdBuilder.put(member.getUserId(), member);
        }
        membersById = membersByIdBuilder.build();

        isWelcomePod = builder.getIsWelcomePod();
        imageHash = builder.getImageHash();
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, dropping or reordering a field on
     * one side without the other shifts every later read.
     */
    private PodSummary(Parcel in) {
        id = in.readString();
        title = in.readString();
        when = in.readString();
        where = in.readString();
        startTimeMilliseconds = in.readLong();
        creationTimeMicroSeconds = in.readLong();
        lastPodUpdateTimeMicroSeconds = in.readLong();
        members = ImmutableList.copyOf(in.createTypedArrayList(PodMember.CREATOR));
        deletedMembers = ImmutableList.copyOf(in.createTypedArrayList(PodMember.CREATOR));
        updateCount = in.readInt();
        updateTimeMicroSeconds = in.readLong();
        creatorId = in.readString();
        // The id map is not in the parcel, so it is rebuilt from the members just read.
        ImmutableMap.Builder<String, PodMember> membersByIdBuilder = ImmutableMap.builder();
        for (PodMember member : members) {
            membersByIdBuilder.put(member.getUserId(), member);
        }
        membersById = membersByIdBuilder.build();

        lastUpdate = in.readParcelable(PodUpdate.class.getClassLoader());
        isWelcomePod = in.readInt() != 0;
        imageHash = in.readString();
    }

    public static PodSummaryBuilder newBuilder() { return new PodSummaryBuilder(); }

    public String getId() {
        return id;
    }

    public boolean hasTitle() {
        return !StringUtil.isEmptyOrNull(title);
    }

    public String getTitle() {
        return title;
    }

    public String getWhen() {
        return when;
    }

    public String getWhere() {
        return where;
    }

    public long getStartTimeMilliseconds() {
        return startTimeMilliseconds;
    }

    public long getCreationTimeMicroSeconds() {
        return creationTimeMicroSeconds;
    }

    public long getLastPodUpdateTimeMicroSeconds() {
        return lastPodUpdateTimeMicroSeconds;
    }

    /**
     * Converts microseconds to milliseconds by truncating integer division: 1,234,567 gives 1234.
     */
    public long getLastPodUpdateTime() {
        return lastPodUpdateTimeMicroSeconds / 1000;
    }

    public long getUpdateTimeMicroSeconds() {
        return updateTimeMicroSeconds;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public ImmutableList<PodMember> getMembers() {
        return members;
    }

    /**
     * On first call, keeps the members in order minus every invite, then caches the result;
     * members never changes, so the cache stays valid. Example: [A, invite B, C] gives [A, C].
     */
    public ImmutableList<PodMember> getMembersWithoutInvites() {
        if (membersWithoutInvites == null) {
            ImmutableList.Builder<PodMember> builder = ImmutableList.builder();
            for (PodMember member: members) {
                if (!member.getIsInvite()) {
                    builder.add(member);
                }
            }

            membersWithoutInvites = builder.build();
        }
        return membersWithoutInvites;
    }

    /**
     * Keeps invites whose becameUserId is null and caches them the same way. The deserializer
     * already drops invites with a becameUserId, but a summary made directly through the builder
     * may still contain them.
     */
    public ImmutableList<PodMember> getInvitesWithoutBecames() {
        if (invitesWithoutBecames == null) {
            ImmutableList.Builder<PodMember> builder = ImmutableList.builder();
            for (PodMember member: members) {
                if (member.getIsInvite() && member.getBecameUserId() == null) {
                    builder.add(member);
                }
            }

            invitesWithoutBecames = builder.build();
        }
        return invitesWithoutBecames;
    }

    /**
     * Returns null for an unknown id; deleted members are not in the map and are never found here.
     */
    public PodMember getMemberById(String id) {
        return membersById.get(id);
    }

    public ImmutableMap<String, PodMember> getMembersByIdMap() {
        return membersById;
    }

    public ImmutableList<PodMember> getDeletedMembers() {
        return deletedMembers;
    }

    /**
     * Returns a fresh read-only view over both lists on each call, with nothing copied; add or set
     * throw UnsupportedOperationException from AbstractList.
     */
    public List<PodMember> getMembersAndDeletedMembers() {
        return new MergedList(members, deletedMembers);
    }

    public String getCreatorId() {
        return creatorId;
    }

    public PodUpdate getLastUpdate() {
        return lastUpdate;
    }

    public boolean getIsWelcomePod() { return isWelcomePod; }

    public String getImageHash() { return imageHash; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(when);
        parcel.writeString(where);
        parcel.writeLong(startTimeMilliseconds);
        parcel.writeLong(creationTimeMicroSeconds);
        parcel.writeLong(lastPodUpdateTimeMicroSeconds);
        parcel.writeTypedList(members);
        parcel.writeTypedList(deletedMembers);
        parcel.writeInt(updateCount);
        parcel.writeLong(updateTimeMicroSeconds);
        parcel.writeString(creatorId);
        // May be null: writeParcelable then writes a null marker and readParcelable returns null.
        parcel.writeParcelable(lastUpdate, flags);
        parcel.writeInt(isWelcomePod ? 1 : 0);
        parcel.writeString(imageHash);
    }

    public static final Creator<PodSummary> CREATOR = new Creator<PodSummary>() {
        public PodSummary createFromParcel(Parcel in) {
            return new PodSummary(in);
        }

        public PodSummary[] newArray(int size) {
            return new PodSummary[size];
        }
    };

    private static class MergedList extends AbstractList<PodMember> {
        private final ImmutableList<PodMember> members;
        private final ImmutableList<PodMember> deletedMembers;

        MergedList(ImmutableList<PodMember> members, ImmutableList<PodMember> deletedMembers) {
            this.members = members;
            this.deletedMembers = deletedMembers;
        }

        @Override
        public PodMember get(int index) {
            // Example: with 3 members and 2 deleted, index 1 gives members.get(1) and index 4
            // gives deletedMembers.get(1); a negative index, or 5 and above, throws
            // IndexOutOfBoundsException.
            return index < members.size() ? members.get(index) : deletedMembers.get(index - members.size());
        }

        @Override
        public int size() {
            return members.size() + deletedMembers.size();
        }
    }
}
