/*
 * Immutable, parcelable record of one contact, built from a ContactBuilder or rebuilt from a
 * Parcel. Both constructors copy the email and phone lists into immutable lists and then derive
 * two values from them. The first is the Beluga identifier, which is looked for only when a Beluga
 * id is present; the second is the combined identifier list, with emails before phones. Parceling
 * writes the stored fields in a fixed order that Contact(Parcel) reads back in the same order,
 * while the derived fields are recomputed rather than written. toString and getDebugString turn
 * contacts into log text.
 */
package com.sylaza.beluga.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.pods.Name;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * Holds the values that we have available for a single contact.
 */
@Immutable
public class Contact implements Parcelable {
    /**
     * Window used by isNewBelugaUser, in milliseconds: 604,800,000.
     */
    public static final long NEW_USER_MS = 7*24*60*60*1000L; // 1 week

    // immutable fields

    private final String androidId; // can be null
    private final String belugaId; // can be null

    private final Name name;
    private final ImmutableList<ContactEmailAddress> emailAddresses;
    private final ImmutableList<ContactPhoneNumber> phoneNumbers;
    // how should we sort contact in lists
    private final String sortKey;

    private final String belugaImageHash;

    private final boolean isFavorite;
    private final boolean isInVisibleGroup;

    // derived data

    // null value if belugaId is null
    // uses the first beluga email address (or first beluga phone if there is none)
    private final ContactIdentifier belugaIdentifier;

    // emailAddresses and phoneNumbers as one list, in order
    private final ImmutableList<ContactIdentifier> allIdentifiers;

    private final int phoneTimesContacted;
    private final long phoneLastContactTime;

    private final int belugaContactScore;
    private final long belugaCreatedTimeMicroSeconds;

    /**
     * Package-private, so contacts are created through ContactBuilder.build(); null email or phone
     * lists from the builder become empty lists here rather than null.
     */
    Contact(ContactBuilder builder) {
        this.androidId = builder.getAndroidId();
        this.belugaId = builder.getBelugaId();

        this.name = new Name(builder.getFirstName(), builder.getLastName(), builder.getDisplayName());

        if (builder.getEmailAddresses() == null)
            this.emailAddresses = ImmutableList.of();
        else
            this.emailAddresses = ImmutableList.copyOf(builder.getEmailAddresses());

        if (builder.getPhoneNumbers() == null)
            this.phoneNumbers = ImmutableList.of();
        else
            this.phoneNumbers = ImmutableList.copyOf(builder.getPhoneNumbers());

        // if no explicit sort key given, sort by display name
        if (builder.getSortKey() == null)
            this.sortKey = StringUtil.makeSafe(name.getDisplayName());
        else
            this.sortKey = StringUtil.makeSafe(builder.getSortKey());

        this.belugaImageHash = builder.getBelugaImageHash();

        this.isInVisibleGroup = builder.getIsInVisibleGroup();

        // Derived values are computed after the lists are assigned because both read the final
        // immutable lists.
        this.belugaIdentifier = computeBelugaIdentifier(belugaId, emailAddresses, phoneNumbers);
        this.allIdentifiers = ImmutableList.copyOf(Iterables.concat(emailAddresses, phoneNumbers));

        this.phoneTimesContacted = builder.getPhoneTimesContacted();
        this.phoneLastContactTime = builder.getPhoneLastContactTime();

        this.belugaContactScore = builder.getBelugaContactScore();
        this.isFavorite = builder.getIsFavorite();
        this.belugaCreatedTimeMicroSeconds = builder.getBelugaCreatedTimeMicroSeconds();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. Derived fields are recomputed here instead of being read.
     */
    private Contact(Parcel in) {
        this.androidId = in.readString();
        this.belugaId = in.readString();
        this.name = in.readParcelable(Name.class.getClassLoader());
        this.sortKey = in.readString();

        this.emailAddresses = ImmutableList.copyOf(in.readArrayList(ContactEmailAddress.class.getClassLoader()));
        this.phoneNumbers = ImmutableList.copyOf(in.readArrayList(ContactPhoneNumber.class.getClassLoader()));

        this.belugaImageHash = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false.
        this.isInVisibleGroup = (in.readInt() != 0);

        this.belugaIdentifier = computeBelugaIdentifier(belugaId, emailAddresses, phoneNumbers);
        this.allIdentifiers = ImmutableList.copyOf(Iterables.concat(emailAddresses, phoneNumbers));

        this.phoneTimesContacted = in.readInt();
        this.phoneLastContactTime = in.readLong();

        this.belugaContactScore = in.readInt();
        this.isFavorite = (in.readInt() != 0);
        this.belugaCreatedTimeMicroSeconds = in.readLong();
    }
    
    public static ContactBuilder newBuilder(){
        return new ContactBuilder();
    }

    /**
     * Returns null whenever belugaId is null, even if some identifier reports itself as a Beluga
     * identifier; otherwise emails are searched before phones, and null comes back when neither
     * list has a match.
     */
    private static ContactIdentifier computeBelugaIdentifier(String belugaId, ImmutableList<ContactEmailAddress> emailAddresses, ImmutableList<ContactPhoneNumber> phoneNumbers) {
        ContactIdentifier belugaIdentifier = null;
        if (belugaId != null) {
            belugaIdentifier = getBelugaIdentifierFromList(emailAddresses);
            if (belugaIdentifier == null)
                belugaIdentifier = getBelugaIdentifierFromList(phoneNumbers);
        }
        return belugaIdentifier;
    }

    /**
     * Returns the first match in list order, or null for an empty list or when nothing matches.
     */
    private static ContactIdentifier getBelugaIdentifierFromList(List<? extends ContactIdentifier> identifiers) {
        for (ContactIdentifier contactIdentifier : identifiers)
            if (contactIdentifier.isBelugaIdentifier())
                return contactIdentifier;
        return null;
    }

    public String getAndroidId() {
        return androidId;
    }

    public boolean hasAndroidId(){
        return(androidId!=null);
    }

    public String getBelugaId() {
        return belugaId;
    }

    public boolean hasBelugaId(){
        return(belugaId!=null);
    }

    public Name getName(){
        return(name);
    }

    public String getDisplayName() {
        return name.getDisplayName();
    }

    public String getFirstName() {
        return name.getFirstName();
    }

    public boolean hasFirstName(){
        return(name.hasFirstName());
    }

    public String getLastName() {
        return name.getLastName();
    }

    public boolean hasLastName(){
        return(name.hasLastName());
    }

    /**
     * The first email in builder order counts as primary; null when the list is empty.
     */
    public ContactEmailAddress getPrimaryEmail() {
        return (emailAddresses.size() > 0) ? emailAddresses.get(0) : null;
    }

    public boolean hasPrimaryEmail(){
        return(!emailAddresses.isEmpty());
    }

    public ContactPhoneNumber getPrimaryPhone() {
        return (phoneNumbers.size() > 0) ? phoneNumbers.get(0) : null;
    }

    public boolean hasPhone(){
        return (!phoneNumbers.isEmpty());
    }

    public String getSortKey() {
        return sortKey;
    }

    public ImmutableList<ContactEmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public ImmutableList<ContactPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public ImmutableList<ContactIdentifier> getAllIdentifiers() {
        return allIdentifiers;
    }

    public boolean hasBelugaIdentifier(){
        return(belugaIdentifier!=null);
    }

    public ContactIdentifier getBelugaIdentifier() {
        return belugaIdentifier;
    }

    public boolean hasBelugaImageHash(){
        return(belugaImageHash!=null);
    }

    public String getBelugaImageHash() {
        return belugaImageHash;
    }

    public boolean getIsInVisibleGroup() {
        return isInVisibleGroup;
    }

    public int getPhoneTimesContacted() {
        return phoneTimesContacted;
    }

    public long getPhoneLastContactTime() {
        return phoneLastContactTime;
    }

    public int getBelugaContactScore() {
        return belugaContactScore;
    }

    public boolean getIsFavorite() {
        return isFavorite;
    }

    public long getBelugaCreatedTimeMicroSeconds() {
        return belugaCreatedTimeMicroSeconds;
    }

    public boolean isNewBelugaUser(){
        // Creation time is stored in microseconds, so dividing by 1000 gives milliseconds to
        // compare with the clock. For example, an account created 3 days ago differs by
        // 259,200,000 ms, which is below 604,800,000, so it is new. A zero time is treated as not
        // new.
        return(belugaCreatedTimeMicroSeconds != 0 && System.currentTimeMillis() - belugaCreatedTimeMicroSeconds/1000 < NEW_USER_MS);
    }
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the format read by Contact(Parcel); belugaIdentifier and
        // allIdentifiers are not written.
        parcel.writeString(this.androidId);
        parcel.writeString(this.belugaId);
        parcel.writeParcelable(this.name, flags);
        parcel.writeString(this.sortKey);
        parcel.writeList(this.emailAddresses);
        parcel.writeList(this.phoneNumbers);
        parcel.writeString(this.belugaImageHash);
        parcel.writeInt(this.isInVisibleGroup ? 1 : 0);
        parcel.writeInt(this.phoneTimesContacted);
        parcel.writeLong(this.phoneLastContactTime);
        parcel.writeInt(this.belugaContactScore);
        parcel.writeInt(this.isFavorite ? 1 : 0);
        parcel.writeLong(this.belugaCreatedTimeMicroSeconds);
    }

    @Override
    public String toString() {
        // Name, ids and Beluga identifier appear only when non-null, and the score only when
        // non-negative, all joined with ", ".
        List<String> parts = Lists.newArrayListWithExpectedSize(4);
        if (name != null)
            parts.add(name.getFullName());
        if (androidId != null)
            parts.add("androidId=" + androidId);
        if (belugaId != null)
            parts.add("belugaId=" + belugaId);
        if (belugaIdentifier != null)
            parts.add("belugaIdentifier=" + belugaIdentifier);
        if (belugaContactScore >= 0)
            parts.add("belugaContactScore=" + belugaContactScore);
        return Joiner.on(", ").join(parts);
    }

    /**
     * One toString line per contact, each ending in a newline; an empty collection gives an empty
     * string.
     */
    public static String getDebugString(Collection<Contact> contacts) {
        StringBuilder sb = new StringBuilder();
        for (Contact contact : contacts) {
            sb.append(contact.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Required by Parcelable so Android can recreate contacts from a Parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
