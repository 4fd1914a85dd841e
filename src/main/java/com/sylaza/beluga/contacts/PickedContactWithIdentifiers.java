/*
 * Parcelable value for a picked contact, holding its first, last and display names plus two
 * immutable identifier lists. The public constructor copies the caller's collections, and Guava's
 * copyOf rejects null elements. It writes the three name strings, then the picked list as a typed
 * list and the related list as a generic list; the parcel constructor reads them back in that same
 * order.
 */
package com.sylaza.beluga.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import javax.annotation.concurrent.Immutable;

@Immutable
public class PickedContactWithIdentifiers implements Parcelable {
    private final ImmutableList<ContactWithIdentifier> pickedIdentifiers;
    private final ImmutableList<ContactIdentifier> relatedIdentifiers;

    private final String firstName;
    private final String lastName;
    private final String displayName;
    
    public PickedContactWithIdentifiers(String firstName, String lastName, String displayName, Collection<ContactWithIdentifier> pickedIdentifiers, Collection<ContactIdentifier> relatedIdentifiers) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.pickedIdentifiers = ImmutableList.copyOf(pickedIdentifiers);
        this.relatedIdentifiers = ImmutableList.copyOf(relatedIdentifiers);
    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them; reordering either
     * side would misalign every following field. The related list is read with ContactIdentifier's
     * class loader and cast unchecked.
     */
    private PickedContactWithIdentifiers(Parcel in) {
    	firstName = in.readString();
    	lastName = in.readString();
    	displayName = in.readString();
    	pickedIdentifiers = ImmutableList.copyOf(
    			in.createTypedArrayList(ContactWithIdentifier.CREATOR));
    	relatedIdentifiers = ImmutableList.copyOf(
    			(List<ContactIdentifier>) in.readArrayList(ContactIdentifier.class.getClassLoader()));
    }

    public ImmutableList<ContactWithIdentifier> getPickedIdentifiers() {
    	return pickedIdentifiers;
    }
    
    public ImmutableList<ContactIdentifier> getRelatedIdentifiers() {
    	return relatedIdentifiers;
    }

    /**
     * Tests for null only, so an empty string counts as a present first name.
     */
    public boolean hasFirstName() {
    	return firstName != null;
    }
    
    public String getFirstName() {
    	return firstName;
    }
    
    public boolean hasLastName() {
    	return lastName != null;
    }
    
    public String getLastName() {
    	return lastName;
    }
    
	public String getDisplayName() {
		return displayName;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    	parcel.writeString(firstName);
    	parcel.writeString(lastName);
    	parcel.writeString(displayName);
    	// The picked list is written typed and the related list untyped; this pairs with
    	// createTypedArrayList and readArrayList in the parcel constructor.
    	parcel.writeTypedList(pickedIdentifiers);
    	parcel.writeList(relatedIdentifiers);
    }

    public static final Creator<PickedContactWithIdentifiers> CREATOR
    = new Creator<PickedContactWithIdentifiers>() {
        public PickedContactWithIdentifiers createFromParcel(Parcel in) {
            return new PickedContactWithIdentifiers(in);
        }

        public PickedContactWithIdentifiers[] newArray(int size) {
            return new PickedContactWithIdentifiers[size];
        }
    };

	
}
