/*
 * A Clock whose time changes only through advance. It starts at the given value, or at 10000 by
 * default, which gives repeatable times.
 */
package com.sylaza.beluga.base;

public class FakeClock implements Clock
{
	private long now;

	public FakeClock(long now)
	{
		this.now = now;
	}
	
	public FakeClock()
	{
		this.now = 10000;
	}
	
	public void advance(long increment)
	{
		this.now += increment;
	}
	
	@Override
	public long now()
	{
		return now;
	}
}
