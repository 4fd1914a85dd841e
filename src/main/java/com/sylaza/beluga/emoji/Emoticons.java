/*
 * Static, immutable emoticon data: RANGES, a list of tab ranges, and EMOTICONS, the flat list
 * those ranges index into by position.
 */
package com.sylaza.beluga.emoji;

import com.google.common.collect.ImmutableList;

public class Emoticons
{
	/**
	 * Empty: no emoticon tab range is defined here.
	 */
	public static final ImmutableList<EmoticonRange> RANGES =
			ImmutableList.of(
			);

	/**
	 * Order matters, because EmoticonRange start and end values are positions in this list, so
	 * inserting an entry shifts every range that comes after it. Doubled backslashes are Java
	 * escapes: "\\o/" is the three characters \o/.
	 */
	public static final ImmutableList<Emoticon> EMOTICONS =
			ImmutableList.of(
					new Emoticon(":)"),
					new Emoticon(":-)"),
					new Emoticon(";-)"),
					new Emoticon(":D"),
					new Emoticon(":("),
					new Emoticon(":-("),
					new Emoticon(":-/"),
					new Emoticon(":o"),
					new Emoticon(":|"),
					new Emoticon(">:)"),
					new Emoticon("8-)"),
					new Emoticon("<3"),
					new Emoticon("=^_^="),
					new Emoticon(":'("),
					new Emoticon("\\,,/"),
					new Emoticon(":-X"),
					new Emoticon(":)~"),
					new Emoticon("^o)"),
					new Emoticon(":-*"),
					new Emoticon("</3"),
					new Emoticon("\\o/"),
					new Emoticon("\\o o/"),
					new Emoticon(":&"),
					new Emoticon("@}-;-'---"),
					new Emoticon(">>;"),
					new Emoticon("=]:-)="),
					new Emoticon("O.e"),
					new Emoticon("O:-)"),
					new Emoticon(":#"),
					new Emoticon(")"),
					new Emoticon("( )"),
					new Emoticon("0-0"),
					new Emoticon("(^^^)"),
					new Emoticon("(\\_/)")
			);
}
