/*
 * Builds a Notification from an icon resource, ticker text and time using the platform's
 * three-argument constructor, behind a replaceable instance.
 */
package com.sylaza.beluga.base;

import android.app.Notification;

/**
 * Factory encapsulating notification creation
 *
 */
public class NotificationFactory
{
	public Notification create(int icon, String tickerText, long when)
	{
		return new Notification(icon, tickerText, when);
	}
}
