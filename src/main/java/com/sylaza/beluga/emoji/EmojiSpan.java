package com.sylaza.beluga.emoji;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Draws an emoji's image in place of its code point. verticalAlignment is ImageSpan's
 * ALIGN_BOTTOM (0) or ALIGN_BASELINE (1); the drawable's bounds must already be set.
 */
public class EmojiSpan extends ImageSpan
{
	public EmojiSpan(Drawable drawable, int verticalAlignment)
	{
		super(drawable, verticalAlignment);
	}
}
