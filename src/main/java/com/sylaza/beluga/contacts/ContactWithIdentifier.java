/*
 * Pairs a Contact with one of its identifiers so that both travel together through a Parcel, each
 * written as a nested Parcelable. The equivalency key is the identifier's canonical string.
 */
package com.sylaza.beluga.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

@Immutable
public class ContactWithIdentifier implements Parcelable {
  private final Contact contact;
  private final ContactIdentifier identifier;

  public ContactWithIdentifier(Contact contact, ContactIdentifier identifier) {
    this.contact = contact;
    this.identifier = identifier;
  }

  /**
   * Reads in the order writeToParcel writes, contact then identifier. The class loaders let
   * readParcelable find the app's CREATOR fields.
   */
  private ContactWithIdentifier(Parcel in) {
    ClassLoader classLoader = Contact.class.getClassLoader();

    this.contact = in.readParcelable(classLoader);
    this.identifier = in.readParcelable(ContactIdentifier.class.getClassLoader());
  }

  public Contact getContact() {
    return contact;
  }

  public ContactIdentifier getIdentifier() {
    return identifier;
  }

  /**
   * For example, this is the lower-cased address for an email and the 10-character number for a
   * phone. A null identifier throws here.
   */
  public String getEquivalencyKey() {
    return identifier.getCanonicalizedString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int i) {
    parcel.writeParcelable(contact, i);
    parcel.writeParcelable(identifier, i);
  }

  public static final Parcelable.Creator<ContactWithIdentifier> CREATOR
      = new Parcelable.Creator<ContactWithIdentifier>() {
    public ContactWithIdentifier createFromParcel(Parcel in) {
      return new ContactWithIdentifier(in);
    }

    @Override public ContactWithIdentifier[] newArray(int size) {
      return new ContactWithIdentifier[size];
    }
  };
}
