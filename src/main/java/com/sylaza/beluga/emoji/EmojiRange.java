/*
 * Describes one emoji tab: its icon resource, plus the inclusive start and end positions of its
 * emojis in Emojis.EMOJIS, which EmojiPopup uses to slice that list.
 */
package com.sylaza.beluga.emoji;

public class EmojiRange
{
	private final int imageResId;
	private final int startRange;
	private final int endRange;

	EmojiRange(int imageResId, int startRange, int endRange)
	{
		this.imageResId = imageResId;
		this.startRange = startRange;
		this.endRange = endRange;
	}

	public int getImageResId()
	{
		return imageResId;
	}

	public int getStartRange()
	{
		return startRange;
	}

	public int getEndRange()
	{
		return endRange;
	}
}
