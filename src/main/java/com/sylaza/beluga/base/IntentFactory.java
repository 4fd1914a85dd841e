/*
 * Builds an Intent from an action and a URI. Putting creation behind an instance lets callers be
 * given a different factory.
 */
package com.sylaza.beluga.base;

import android.content.Intent;
import android.net.Uri;

/**
 * Factory encapsulating intent creation
 *
 */
public class IntentFactory
{
	public Intent create(String action, Uri uri)
	{
		return new Intent(action, uri);
	}
}
