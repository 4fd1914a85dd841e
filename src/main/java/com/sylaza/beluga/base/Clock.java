/*
 * Supplies the current time as a long, so code can be given the system clock or a FakeClock.
 */
package com.sylaza.beluga.base;

public interface Clock
{
	public long now();
}
