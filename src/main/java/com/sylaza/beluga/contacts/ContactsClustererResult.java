package com.sylaza.beluga.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * Result object for {@link ContactsClusterer}.  Holds the list of {@link ContactCluster}s and
 * lazily built indexes over them.
 */
@Immutable
public class ContactsClustererResult implements Parcelable {
    
    /**
     * Rebuilds a result from a parcel written by writeToParcel. Only the cluster list travels, and
     * both indexes are rebuilt on first use.
     */
    public static final Parcelable.Creator<ContactsClustererResult> CREATOR
            = new Parcelable.Creator<ContactsClustererResult>() {
        @Override
        public ContactsClustererResult createFromParcel(Parcel in) {
            return new ContactsClustererResult(in);
        }

        @Override
        public ContactsClustererResult[] newArray(int size) {
            return new ContactsClustererResult[size];
        }
    };
    
    /**
     * The list keeps the order it was given in. Both indexes are derived from this list alone.
     */
    private final ImmutableList<ContactCluster> clusters;
    
    /** Lazily populated by {@link #getClustersByIdentifier()} */
    private ImmutableMultimap<String, ContactCluster> clustersByIdentifier;
    
    /** Lazily populated by {@link #getClustersByContact()} */
    private ImmutableMap<Contact, ContactCluster> clustersByContact;
    
    public ContactsClustererResult(List<ContactCluster> clusters) {
        // Copies the caller's list, so later changes to it do not reach this result. A null
        // element makes the copy throw.
        this.clusters = ImmutableList.copyOf(clusters);
    }  
    
    private ContactsClustererResult(Parcel in) {
        // Reads the list in the same typed form that writeTypedList wrote it.
        clusters = ImmutableList.copyOf(in.createTypedArrayList(ContactCluster.CREATOR));
    }
    
    /**
     * Index {@link ContactCluster}s by the {@link Contact}s contained within the
     * {@link ContactCluster}.
     */
    private static ImmutableMap<Contact, ContactCluster> indexByContact(
            List<ContactCluster> clusters) {
        // ImmutableMap.Builder rejects duplicate keys at build(), so a Contact held by two
        // clusters makes this throw IllegalArgumentException.
        ImmutableMap.Builder<Contact, ContactCluster> builder
                = ImmutableMap.builder();
        for (ContactCluster cluster : clusters) {
            for (Contact contact : cluster.getContacts()) {
                builder.put(contact, cluster);
            }
        }
        return builder.build();
    }
    
    /**
     * Index {@link ContactCluster}s by the identifiers for the {@link Contact}s contained within the
     * {@link ContactCluster}.
     */
    private static ImmutableMultimap<String, ContactCluster> indexByIdentifier(List<ContactCluster>
            clusters) {
        // A multimap, since clusters can share an identifier. If two contacts of one cluster share
        // an identifier, that cluster appears twice under that key.
        ImmutableMultimap.Builder<String, ContactCluster> builder
                = ImmutableMultimap.builder();
        for (ContactCluster cluster : clusters) {
            for (Contact contact : cluster.getContacts()) {
                for (ContactIdentifier contactIdentifier : contact.getAllIdentifiers()) {
                    builder.put(contactIdentifier.getCanonicalizedString(), cluster);
                }
            }
        }
        return builder.build();
    }
    
    /** @return immutable list of {@link ContactCluster}s 
     * in this {@link ContactsClustererResult} */
    public ImmutableList<ContactCluster> getClusters() {
        return clusters;
    }
    
    /**
     * @return mapping index from identifier string to all {@link ContactCluster}s that 
     * contain that identifier.
     */
    public ImmutableMultimap<String, ContactCluster> getClustersByIdentifier() {
        // Built on the first call and kept, so later calls return the same index.
        if (clustersByIdentifier == null) {
            clustersByIdentifier = indexByIdentifier(clusters);
        }
        return clustersByIdentifier;
    }
    
    /**
     * @return mapping index from {@link Contact} to the 
     * {@link ContactCluster} that contains that {@link Contact}.
     */
    public ImmutableMap<Contact, ContactCluster> getClustersByContact() {
        // Built on the first call and kept, so later calls return the same index.
        if (clustersByContact == null) {
            clustersByContact = indexByContact(clusters);
        }
        return clustersByContact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes only the clusters, and must stay in step with the Parcel constructor.
        parcel.writeTypedList(clusters);
    }
}
