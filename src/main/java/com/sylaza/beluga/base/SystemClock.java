/*
 * The real Clock, giving wall-clock milliseconds since the Unix epoch from
 * System.currentTimeMillis.
 */
package com.sylaza.beluga.base;

public class SystemClock implements Clock
{
	@Override
	public long now()
	{
		return System.currentTimeMillis();
	}
}
