/*
 * Holds one user login, either Beluga or Facebook, and lets it cross Parcel boundaries, such as
 * inside the login operation's parameter Bundle. Each public constructor fixes the type and leaves
 * the other credential null, so the getter that does not match the type returns null.
 */
package com.sylaza.beluga.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class holding user login credentials. Encapsulates the different
 * kind of user logins: Beluga, Facebook etc.
 */
public class UserCredentials implements Parcelable
{
	public enum Type {FACEBOOK, BELUGA};

	private final Type type;
	private final BelugaCredentials belugaCredentials;
	private final FacebookCredentials facebookCredentials;

	public UserCredentials(BelugaCredentials belugaCredentials)
	{
		this.type = Type.BELUGA;
		this.belugaCredentials = belugaCredentials;
		this.facebookCredentials = null;
	}

	public UserCredentials(FacebookCredentials facebookCredentials)
	{
		this.type = Type.FACEBOOK;
		this.belugaCredentials = null;
		this.facebookCredentials = facebookCredentials;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: the type name, then the
	 * Beluga credentials, then the Facebook credentials. The unset one is read back as null. Each
	 * nested read uses its own class's loader.
	 */
	private UserCredentials(Parcel parcel)
	{
		this.type = Type.valueOf(parcel.readString());
		this.belugaCredentials = parcel.readParcelable(BelugaCredentials.class.getClassLoader());
		this.facebookCredentials = parcel.readParcelable(FacebookCredentials.class.getClassLoader());
	}

	public Type getType()
	{
		return type;
	}

	public BelugaCredentials getBelugaCredentials()
	{
		return belugaCredentials;
	}

	public FacebookCredentials getFacebookCredentials()
	{
		return facebookCredentials;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The type is stored by enum name. Type.valueOf throws on a name that is no longer a
		// constant.
		parcel.writeString(type.toString());
		parcel.writeParcelable(belugaCredentials, flags);
		parcel.writeParcelable(facebookCredentials, flags);
	}

	public static final Parcelable.Creator<UserCredentials> CREATOR = new Parcelable.Creator<UserCredentials> () {

		@Override
		public UserCredentials createFromParcel(Parcel in)
		{
			return new UserCredentials(in);
		}

		@Override
		public UserCredentials[] newArray(int size)
		{
			return new UserCredentials[size];
		}
	};
}
