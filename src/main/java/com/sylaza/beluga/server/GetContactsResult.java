/*
 * Holds the outcome of a contacts read, on top of the freshness and timestamp fields that
 * BaseResult keeps: the contact list, optional clusters and a truncation flag. It carries all of
 * this across processes as a Parcel. writeToParcel lets the base class write first and then
 * appends its own fields. The private Parcel constructor, reached through CREATOR, calls the base
 * Parcel constructor first and then reads the same fields in the same order. Any new field must
 * therefore go at the same position in both methods.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactsClustererResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import javax.annotation.concurrent.Immutable;

/**
 * Result for reading contacts: the contacts, their clusters when clustering was asked for (null
 * otherwise), and whether the list was cut short.
 */
@Immutable
public class GetContactsResult extends BaseResult implements Parcelable {
    private final ImmutableList<Contact> contacts;
    private final ContactsClustererResult clusters;
    private final boolean contactsTruncated;

    public GetContactsResult(DataFreshnessResult dataFreshness,
                             ImmutableList<Contact> contacts,
                             ContactsClustererResult clusters,
                             boolean contactsTruncated,
                             long timestampServerMicroseconds,
                             long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.contacts = contacts;
        this.clusters = clusters;
        this.contactsTruncated = contactsTruncated;
    }

    /**
     * Must mirror writeToParcel: base fields, the contacts, the clusters, then the flag.
     */
    private GetContactsResult(Parcel parcel) {
        super(parcel);
        // A list written by writeTypedList as null comes back here as null, so a null contacts
        // list stays null after the round trip instead of becoming empty.
        ArrayList<Contact> contactList = parcel.createTypedArrayList(Contact.CREATOR);
        // Copying into an ImmutableList means later changes to the ArrayList that the Parcel
        // produced cannot reach this object.
        contacts = contactList != null ? ImmutableList.copyOf(contactList) : null;
        // The class loader is passed so the Parcel can find the ContactsClustererResult class, and
        // a null clusters value is written and read back as null.
        clusters = parcel.readParcelable(ContactsClustererResult.class.getClassLoader());
        // The flag travels as an int, 1 for true and 0 for false, and any nonzero value reads back
        // as true.
        contactsTruncated = parcel.readInt() != 0;
    }

    public ImmutableList<Contact> getContacts() {
        return contacts;
    }

    /**
     * Null unless the contacts were clustered.
     */
    public ContactsClustererResult getClusters() {
        return clusters;
    }

    /**
     * True when more contacts matched than were returned.
     */
    public boolean getContactsTruncated() {
        return contactsTruncated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeTypedList(contacts);
        parcel.writeParcelable(clusters, flags);
        parcel.writeInt(contactsTruncated ? 1 : 0);
    }

    public static final Parcelable.Creator<GetContactsResult> CREATOR = new Parcelable.Creator<GetContactsResult>() {
        @Override
        public GetContactsResult createFromParcel(Parcel parcel) {
            return new GetContactsResult(parcel);
        }

        @Override
        public GetContactsResult[] newArray(int size) {
            return new GetContactsResult[size];
        }
    };
}
