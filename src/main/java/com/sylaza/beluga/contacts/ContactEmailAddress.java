/*
 * Holds one contact email address in two forms: a lower-cased copy that is used for matching and
 * ranking, and the text as given, which is used for display. Parceling writes the Beluga flag, the
 * lower-cased address, the display address and the type, in that order, and the private Parcel
 * constructor reads them back in the same order. equals and hashCode use type and both address
 * forms, but not the Beluga flag.
 */
package com.sylaza.beluga.contacts;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

@Immutable
public class ContactEmailAddress extends ContactIdentifier implements Parcelable {

  private final String emailAddress;
  private final String displayEmailAddress;
  private final int type;

  public ContactEmailAddress(String emailAddress, int type, boolean isBelugaIdentifier) {
    super(IdentifierType.EMAIL, isBelugaIdentifier);
    this.displayEmailAddress = emailAddress;
    this.emailAddress = emailAddress.toLowerCase();
    this.type = type;
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them, so a change to one method must
   * be made to the other as well.
   */
  private ContactEmailAddress(Parcel in) {
    super(IdentifierType.EMAIL, in.readInt() != 0);
    this.emailAddress = in.readString();
    this.displayEmailAddress = in.readString();
    this.type = in.readInt();
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public int getType() {
    return type;
  }

  @Override
  public String getDisplayString(Resources resources) {
    return displayEmailAddress;
  }

  /**
   * The lower-cased form is the key used for clustering and equivalency, and it is also what
   * toString returns.
   */
  @Override public String getCanonicalizedString() {
    return emailAddress;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(isBelugaIdentifier() ? 1 : 0);
    parcel.writeString(emailAddress);
    parcel.writeString(displayEmailAddress);
    parcel.writeInt(type);
  }

  public static final Parcelable.Creator<ContactEmailAddress> CREATOR
      = new Parcelable.Creator<ContactEmailAddress>() {
    public ContactEmailAddress createFromParcel(Parcel in) {
      return new ContactEmailAddress(in);
    }
    @Override
    public ContactEmailAddress[] newArray(int i) {
      return new ContactEmailAddress[i];
    }
  };

  /**
   * The Beluga flag is not compared, so a Beluga and a non-Beluga copy of the same address and
   * type are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ContactEmailAddress that = (ContactEmailAddress) o;

    if (type != that.type) return false;
    if (displayEmailAddress != null
        ? !displayEmailAddress.equals(that.displayEmailAddress)
        : that.displayEmailAddress != null) {
      return false;
    }
    if (emailAddress != null ? !emailAddress.equals(that.emailAddress) : that.emailAddress != null) {
      return false;
    }

    return true;
  }

  /**
   * Mixes the same three fields that equals compares, which keeps hashCode consistent with equals.
   */
  @Override
  public int hashCode() {
    int result = emailAddress != null ? emailAddress.hashCode() : 0;
    result = 31 * result + (displayEmailAddress != null ? displayEmailAddress.hashCode() : 0);
    result = 31 * result + type;
    return result;
  }
}
