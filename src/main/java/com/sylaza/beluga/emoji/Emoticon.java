/*
 * Immutable holder of one emoticon's text, which EmoticonListAdapter shows in a grid cell.
 */
package com.sylaza.beluga.emoji;

public class Emoticon
{
	private final String emoticonText;

	public Emoticon(String emoticonText)
	{
		this.emoticonText = emoticonText;
	}

	public String getEmoticonText()
	{
		return emoticonText;
	}
}
