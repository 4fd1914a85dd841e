/*
 * Groups contacts into one parcelable cluster and answers questions about the group as a whole.
 * The contact list is fixed at construction, from a ContactClusterBuilder or a Parcel, and each
 * instance takes a fresh process-local debug id from a shared atomic counter. Queries scan the
 * contacts in order: the first Beluga contact supplies the cluster score, the first contact
 * supplies the display name and sort key, and identifiers are merged across contacts. The
 * weighting is computed on first request and cached.
 */
package com.sylaza.beluga.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.debug.BLog;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.Immutable;

/**
 * Represents a group of contacts.
 */
@Immutable
public class ContactCluster implements Parcelable {

    /**
     * Shared by all clusters; incrementAndGet hands out distinct ids across threads, starting at
     * 1.
     */
    private static final AtomicLong ID_GENERATOR = new AtomicLong();

    // immutable fields

    private final ImmutableList<Contact> contacts; // must be > 0

    // not serialized for parceling
    private final long id;

    /**
     * A value of -1 marks the weight as not yet computed; see getClusterWeighting.
     */
    private int clusterWeight = -1;

    private ContactCluster(Parcel in) {
        this.contacts = ImmutableList.copyOf(in.createTypedArrayList(Contact.CREATOR));
        // The id is not parceled, so an unparceled cluster gets a new id that differs from the one
        // it had when it was written.
        this.id = ID_GENERATOR.incrementAndGet();
    }

    ContactCluster(ContactClusterBuilder builder) {
        this.contacts = ImmutableList.copyOf(builder.getContacts());
        this.id = ID_GENERATOR.incrementAndGet();
    }

    public ImmutableList<Contact> getContacts() {
        return contacts;
    }

    public long getDebugId() {
        return id;
    }

    public ImmutableList<ContactIdentifier> getIdentifiers() {
        ImmutableList<ContactIdentifier> ret;
        // A single contact's list is returned as it stands, in email-then-phone order.
        if (contacts.size() == 1) {
            ret = contacts.get(0).getAllIdentifiers();
        } else {
            // deduplicate identifiers by their canonicalized form
            Map<String, ContactIdentifier> familyIds = Maps.newHashMapWithExpectedSize(2);
            for (Contact contact : contacts)
                for (ContactIdentifier contactIdentifier : contact.getAllIdentifiers())
                    familyIds.put(contactIdentifier.getCanonicalizedString(), contactIdentifier);
            ret = ImmutableList.copyOf(familyIds.values());
        }
        return ret;
    }

    public boolean hasBelugaContact(){
        return(getBelugaContact()!=null);
    }
    // There can be null for this. Always check for null.
    public Contact getBelugaContact() {
        for (Contact contact : contacts)
            if (contact.hasBelugaId())
                return contact;
        return null;
    }

    public boolean hasFavoriteContact(){
        return(getFavoriteContact()!=null);
    }
    // There can be null for this. Always check for null.
    public Contact getFavoriteContact() {
        for (Contact contact : contacts)
            if (contact.getIsFavorite())
                return contact;
        return null;
    }

    public int getClusterWeighting() {

        if (clusterWeight >= 0)
            return clusterWeight;

        int weight = 0;

        // iterate contacts
        for (Contact contact : contacts) {

            // weight for call count
            weight += Math.min(100, contact.getPhoneTimesContacted() * 5);

            if (contact.getIsFavorite()) {
                weight += 200;
            }
        }

        clusterWeight = weight;
        return clusterWeight;
    }

    public int getClusterScore() {
        int ret = 0;
        Contact belugaContact = getBelugaContact();
        if (belugaContact != null)
            ret = belugaContact.getBelugaContactScore();
        return ret;
    }
    
    public String getDisplayName(){
        // Relies on the cluster holding at least one contact; get(0) throws on an empty list.
        return contacts.get(0).getDisplayName();
    }

    public String getSortKey(){
        return contacts.get(0).getSortKey();
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the contacts are written; the reading side assigns a new id and recomputes the
        // cached weight.
        parcel.writeTypedList(contacts);
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("Cluster: ").append(id).append("\n");
        for (Contact contact : contacts) {
            sb.append(" ");
            sb.append(contact);
            sb.append("\n");
        }
        return sb.toString();
    }

    public static void logDebugString(String tag, String prefix, Collection<ContactCluster> contactClusters) {
        for (ContactCluster contactCluster : contactClusters){
            BLog.v(tag, prefix + contactCluster.toString());
        }
    }

    public static final Parcelable.Creator<ContactCluster> CREATOR =
            new Parcelable.Creator<ContactCluster>() {

                public ContactCluster createFromParcel(Parcel in) {
                    return new ContactCluster(in);
                }

                public ContactCluster[] newArray(int size) {
                    return new ContactCluster[size];
                }
            };

}
