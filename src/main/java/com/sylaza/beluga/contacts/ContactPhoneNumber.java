/*
 * Holds one contact phone number as display text plus a 10-character canonical form used for
 * matching and ranking. The display string appends Android's label for the phone type. Parceling
 * writes the Beluga flag, the display number, the canonical number and the type, and the private
 * constructor reads them back in that order. equals and hashCode cover type and both number forms,
 * but not the Beluga flag.
 */
package com.sylaza.beluga.contacts;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

@Immutable
public class ContactPhoneNumber extends ContactIdentifier implements Parcelable {

  private final String displayPhoneNumber;
  private final String phoneNumberToUse;
  private final int type;

  /**
   * checkArgument throws IllegalArgumentException unless the canonical number is exactly 10
   * characters long. A null canonical number throws on the length call instead.
   */
  public ContactPhoneNumber(String displayPhoneNumber, String canonicalPhoneNumber, int type, boolean isBelugaIdentifier) {
    super(IdentifierType.PHONE, isBelugaIdentifier);
    Preconditions.checkArgument(canonicalPhoneNumber.length() == 10);
    this.displayPhoneNumber = displayPhoneNumber;
    this.phoneNumberToUse = canonicalPhoneNumber;
    this.type = type;
  }

  /**
   * Restores fields in the order writeToParcel writes them, and this path does not repeat the
   * length check.
   */
  private ContactPhoneNumber(Parcel in) {
    super(IdentifierType.PHONE, in.readInt() != 0);
    this.displayPhoneNumber = in.readString();
    this.phoneNumberToUse = in.readString();
    this.type = in.readInt();
  }

  public String getDisplayPhoneNumber() {
    return displayPhoneNumber;
  }

  public String getPhoneNumberToUse() {
    return phoneNumberToUse;
  }

  @Override
  public String getDisplayString(Resources resources) {
    // The label comes from the platform's localized phone-type labels, looked up with the given
    // resources and the stored type. The null third argument means no custom label text is
    // supplied.
    CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, this.type, null);
    // For example, display "555-123-4567" with a type whose label is "Mobile" yields "555-123-4567
    // (Mobile)". The bare number is returned only when the label is null.
    return typeLabel != null
        ? displayPhoneNumber + " (" + typeLabel + ")"
        : displayPhoneNumber;
  }

  @Override public String getCanonicalizedString() {
    return phoneNumberToUse;
  }

  public int getType() {
    return type;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(isBelugaIdentifier() ? 1 : 0);
    parcel.writeString(displayPhoneNumber);
    parcel.writeString(phoneNumberToUse);
    parcel.writeInt(type);
  }

  public static final Parcelable.Creator<ContactPhoneNumber> CREATOR
      = new Parcelable.Creator<ContactPhoneNumber>() {
    public ContactPhoneNumber createFromParcel(Parcel in) {
      return new ContactPhoneNumber(in);
    }
    @Override
    public ContactPhoneNumber[] newArray(int i) {
      return new ContactPhoneNumber[i];
    }
  };

  /**
   * The Beluga flag is not compared, so copies that differ only in origin are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ContactPhoneNumber that = (ContactPhoneNumber) o;

    if (type != that.type) return false;
    if (displayPhoneNumber != null
        ? !displayPhoneNumber.equals(that.displayPhoneNumber)
        : that.displayPhoneNumber != null) {
      return false;
    }
    if (phoneNumberToUse != null
        ? !phoneNumberToUse.equals(that.phoneNumberToUse)
        : that.phoneNumberToUse != null) {
      return false;
    }

    return true;
  }

  /**
   * Mixes the same three fields that equals compares, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    int result = displayPhoneNumber != null ? displayPhoneNumber.hashCode() : 0;
    result = 31 * result + (phoneNumberToUse != null ? phoneNumberToUse.hashCode() : 0);
    result = 31 * result + type;
    return result;
  }
}
