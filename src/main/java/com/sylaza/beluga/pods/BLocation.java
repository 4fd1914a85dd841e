/*
 * Immutable location value, made by BLocationBuilder or rebuilt from a Parcel by CREATOR;
 * writeToParcel and the Parcel constructor must keep the same order and types of the four fields.
 */
package com.sylaza.beluga.pods;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * A pod member's last known location: degrees, with the radius in meters. Radius and speed are 0
 * when the server gave none.
 */
@Immutable
public class BLocation implements Parcelable {
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final float speed;

	public static BLocationBuilder newBuilder() {
		return new BLocationBuilder();
	}

	/**
	 * Copies the four current builder values; later builder changes do not reach this object.
	 */
	BLocation(BLocationBuilder builder) {
		this.latitude = builder.getLatitude();
		this.longitude = builder.getLongitude();
		this.radius = builder.getRadius();
		this.speed = builder.getSpeed();
	}

	/**
	 * Same order as writeToParcel.
	 */
	private BLocation(Parcel in) {
		// Two doubles, then two floats; reading in another order or type would scramble the values
		// without any error.
		latitude = in.readDouble();
		longitude = in.readDouble();
		radius = in.readFloat();
		speed = in.readFloat();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getSpeed() {
		return speed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeFloat(radius);
		dest.writeFloat(speed);
	}

	/**
	 * Android finds this public static field by the name CREATOR when rebuilding BLocation from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<BLocation> CREATOR = new Parcelable.Creator<BLocation>() {
		@Override
		public BLocation createFromParcel(Parcel in) {
			return new BLocation(in);
		}

		@Override
		public BLocation[] newArray(int size) {
			return new BLocation[size];
		}
	};
}
