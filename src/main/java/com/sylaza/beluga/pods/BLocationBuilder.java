/*
 * Chained setters, each returning this; unset fields stay 0, so an unset radius or speed builds as
 * 0. Each build() returns a new BLocation holding the current values.
 */
package com.sylaza.beluga.pods;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class BLocationBuilder {
	private double latitude;
	private double longitude;
	private float radius;
	private float speed;

	public double getLatitude() {
		return latitude;
	}
	public BLocationBuilder setLatitude(double latitude) {
		this.latitude = latitude;
		return this;
	}
	public double getLongitude() {
		return longitude;
	}
	public BLocationBuilder setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}
	public float getRadius() {
		return radius;
	}
	public BLocationBuilder setRadius(float radius) {
		this.radius = radius;
		return this;
	}
	public float getSpeed() {
		return speed;
	}
	public BLocationBuilder setSpeed(float speed) {
		this.speed = speed;
		return this;
	}

	public BLocation build() {
		return new BLocation(this);
	}
}
