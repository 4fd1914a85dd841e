/*
 * Immutable value holding one emoji's list index, its drawable resource id and two code points.
 * EmojiUtil inserts the Apple code point into text and builds image file names from the index.
 */
package com.sylaza.beluga.emoji;

public class Emoji
{
	private final int index;

	private final int imageResId;

	private final int appleCodePoint;

	private final int standardCodePoint;

	public Emoji(int index, int imageResId, int appleCodePoint, int standardCodePoint)
	{
		this.index = index;
		this.imageResId = imageResId;
		this.appleCodePoint = appleCodePoint;
		this.standardCodePoint = standardCodePoint;
	}

	public int getIndex()
	{
		return index;
	}

	public int getImageResId()
	{
		return imageResId;
	}

	public int getAppleCodePoint()
	{
		return appleCodePoint;
	}

	public int getStandardCodePoint()
	{
		return standardCodePoint;
	}
}
