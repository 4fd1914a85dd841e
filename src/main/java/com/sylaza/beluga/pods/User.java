/*
 * Immutable user record, created from a UserBuilder or rebuilt from an Android Parcel. The builder
 * path passes the email through StringUtil.makeNull and copies the phone list into an
 * ImmutableList. writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package com.sylaza.beluga.pods;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.common.StringUtil;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public class User implements Parcelable {
	/**
	 * the server-side user ID
	 */
	private final String id;
	
	private final Name name;
	@Nullable private final String emailAddress;
	
	private final ImmutableList<String> telephoneNumbers;

	@Nullable private final String imageHash;
	
	/**
	 * A value of -1 means the score is unknown. The builder starts with it, and
	 * UserDeserializer.serialize leaves it out.
	 */
	private final int score;
	private final boolean isInvite;
	@Nullable private final String becameUserId;
	
	/**
	 * Time when this user account was created, in micro-seconds
	 */
	private final long createdTimeMicroSeconds;
	
	User(UserBuilder builder) {
		this.id = builder.getId();
		// Only this path passes the email through StringUtil.makeNull. The Parcel path keeps
		// whatever string was written.
		this.emailAddress = StringUtil.makeNull(builder.getEmailAddress());
		this.telephoneNumbers = ImmutableList.copyOf(builder.getTelephoneNumbers());
		this.name = builder.getName();
		this.imageHash = builder.getImageHash();
		this.score = builder.getScore();
		this.isInvite = builder.getIsInvite();
		this.becameUserId = builder.getBecameUserId();
		this.createdTimeMicroSeconds = builder.getCreatedTimeMicroSeconds();
	}
	
	/**
	 * The reads follow writeToParcel field by field: id, email, phones, name, image hash, score,
	 * invite flag, became-id, created time. Reordering either side shifts every value after that
	 * point.
	 */
	private User(Parcel parcel) {
		this.id = parcel.readString();
		this.emailAddress = parcel.readString();
		this.telephoneNumbers = ImmutableList.copyOf(parcel.createStringArrayList());
		this.name = parcel.readParcelable(Name.class.getClassLoader());
		this.imageHash = parcel.readString();
		this.score = parcel.readInt();
		// writeToParcel stores the flag as 1 or 0.
		this.isInvite = parcel.readInt() != 0; //convert int to boolean
		this.becameUserId = parcel.readString();
		this.createdTimeMicroSeconds = parcel.readLong();
	}
	
	public String getId() {
		return id;
	}
	
	public Name getName() {
		return name;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	/**
	 * Checks the stored field against null, so it follows whatever makeNull returned.
	 */
	public boolean hasEmailAddress() {
		return emailAddress != null;
	}
	
	public List<String> getTelephoneNumbers() {
		return telephoneNumbers;
	}
	
	public String getImageHash() {
		return imageHash;
	}
	
	public int getScore() {
		return score;
	}
	
	public boolean getIsInvite() {
		return isInvite;
	}
	
	public String getBecameUserId() {
		return becameUserId;
	}
	
	public long getCreatedTimeMicroSeconds() {
		return createdTimeMicroSeconds;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(emailAddress);
		parcel.writeStringList(telephoneNumbers);
		// Name is written as a nested Parcelable and read back with Name's class loader.
		parcel.writeParcelable(name, flags);
		parcel.writeString(imageHash);
		parcel.writeInt(score);
		parcel.writeInt(isInvite ? 1 : 0);
		parcel.writeString(becameUserId);
		parcel.writeLong(createdTimeMicroSeconds);
	}
	
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
	
	@Override
	public String toString() {
		// A null email prints as "null" inside the brackets.
		return name + " [" + emailAddress + "]";
	}
}
