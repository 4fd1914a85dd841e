/*
 * Holds a person's first, last and optional display name, and derives display forms from the first
 * two. The public constructors pass each part through StringUtil.makeNull, and the has methods
 * treat only null as missing. The full name is built on first request and cached. equals and
 * hashCode cover the three stored names plus that full name. A Parcel carries only the three
 * stored strings, written and read in one fixed order.
 */
package com.sylaza.beluga.pods;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.common.StringUtil;

import javax.annotation.concurrent.Immutable;

/** Serializable with Parcelable for object passing. */
@Immutable
public class Name implements Parcelable {
    private final String firstName;
    private final String lastName;
    private final String displayName;
    // Cache the full name
    private String fullName;

    public Name(String firstName, String lastName) {
        this(firstName, lastName, null);
    }

    public Name(String firstName, String lastName, String displayName) {
        this.firstName = StringUtil.makeNull(firstName);
        this.lastName = StringUtil.makeNull(lastName);
        this.displayName = StringUtil.makeNull(displayName);
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them; unlike the public
     * constructors, it does not pass them through StringUtil.makeNull.
     */
    private Name(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        displayName = in.readString();
    }

    public String getFirstName() {
        return firstName;
    }

    public boolean hasFirstName() {
        return firstName != null;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean hasLastName() {
        return lastName != null;
    }

    public boolean hasFirstNameAndLastName() {
        return firstName != null && lastName != null;
    }

    /**
     * With no last name, returns firstName unchanged, which may be null. Otherwise "Ann" and "Lee"
     * give "Ann L", and "Lee" alone gives "L".
     */
    public String getFirstNameAndLastInitial() {
      if (lastName != null && lastName.length() > 0) {
        return (firstName != null ? firstName + " " : "") + lastName.substring(0, 1);
      } else {
        return firstName;
      }
    }

    /**
     * Returns an empty string if neither firstName nor lastName is set. If only one
     * is available, that one will be returned. If both are available,
     * they will be returned with a single space separating them.
     */
    public String getFullName() {
        if (fullName == null) {
            // Empty strings count as missing here, so "Ann" with last name "" gives "Ann", and two
            // empty parts give "" rather than null.
            if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
                fullName = firstName + " " + lastName;
            } else if (firstName != null && firstName.length() > 0) {
                fullName = firstName;
            } else if (lastName != null && lastName.length() > 0) {
                fullName = lastName;
            } else {
                fullName = "";
            }
        }

        return fullName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            } else {
                Name name = (Name) obj;
                // Compares displayName, firstName, full name and lastName in that order, each
                // null-aware, and returns false on the first mismatch; passing every check, or
                // being the same reference, means equal.
                if (displayName != null ? !displayName.equals(name.displayName) : name.displayName != null) {
                    return false;
                } else if (firstName != null ? !firstName.equals(name.firstName) : name.firstName != null) {
                    return false;
                } else if (!getFullName().equals(name.getFullName())) {
                    return false;
                } else if (lastName != null ? !lastName.equals(name.lastName) : name.lastName != null) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = firstName != null ? firstName.hashCode() : 0;
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        // Mixes in the same four values that equals compares, so equal names hash alike; calling
        // getFullName here may fill the cache.
        result = 31 * result + getFullName().hashCode();
        return result;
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
    }

    /**
     * Rebuilds a Name through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Name> CREATOR = new Parcelable.Creator<Name>() {
        public Name createFromParcel(Parcel in) {
            return new Name(in);
        }

        public Name[] newArray(int size) {
            return new Name[size];
        }
    };

    /**
     * Just returns the full name.
     */
    @Override
    public String toString() {
        return getFullName();
    }
}
