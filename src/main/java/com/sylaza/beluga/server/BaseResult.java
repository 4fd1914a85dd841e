/*
 * Carries a data freshness value and two microsecond timestamps, and copies them to and from a
 * Parcel.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;

public class BaseResult {
	private final DataFreshnessResult freshness;
	private final long serverTimeMicroseconds;
	private final long clientTimeMicroseconds;

	BaseResult(DataFreshnessResult freshness, long serverTimeMicroseconds,
			long clientTimeMicroseconds) {
		super();
		this.freshness = freshness;
		this.serverTimeMicroseconds = serverTimeMicroseconds;
		this.clientTimeMicroseconds = clientTimeMicroseconds;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: serializable freshness,
	 * then server time, then client time. Changing the order on one side alone breaks the other.
	 */
	BaseResult(Parcel src) {
		freshness = (DataFreshnessResult) src.readSerializable();
		serverTimeMicroseconds = src.readLong();
		clientTimeMicroseconds = src.readLong();
	}

	public DataFreshnessResult getFreshness() {
		return freshness;
	}

	public long getServerTimeMicroseconds() {
		return serverTimeMicroseconds;
	}

	public long getClientTimeMicroseconds() {
		return clientTimeMicroseconds;
	}

	public void writeToParcel(Parcel dst, int parcelableFlags) {
		dst.writeSerializable(getFreshness());
		dst.writeLong(getServerTimeMicroseconds());
		dst.writeLong(getClientTimeMicroseconds());
	}
}
