/*
 * Describes one emoticon tab: the header text shown on it, plus the inclusive start and end
 * positions of its emoticons in Emoticons.EMOTICONS, which EmojiPopup uses to slice that list.
 */
package com.sylaza.beluga.emoji;

public class EmoticonRange
{
	private final String tabHeader;
	private final int startRange;
	private final int endRange;

	EmoticonRange(String tabHeader, int startRange, int endRange)
	{
		this.tabHeader = tabHeader;
		this.startRange = startRange;
		this.endRange = endRange;
	}

	public String getTabHeader()
	{
		return tabHeader;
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
