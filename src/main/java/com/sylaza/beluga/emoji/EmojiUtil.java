/*
 * Turns emoji code points into images for text fields and HTML. insertEmojiAtSelection writes an
 * emoji's characters over the current selection and attaches an EmojiSpan. addEmojiSpans scans
 * existing text and adds a span for each position whose code point Emojis recognises.
 * convertEmojiSpansToImageTags rewrites recognised code points in a string as img tags. Span
 * images come from the emoji's drawable, scaled to three quarters of its size.
 */
package com.sylaza.beluga.emoji;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.widget.EditText;

import com.google.inject.Inject;

public class EmojiUtil
{
	private final Emojis emojis;

	private final Resources resources;

	@Inject
	EmojiUtil(Emojis emojis, Resources resources)
	{
		this.emojis = emojis;
		this.resources = resources;
	}

	public void insertEmojiAtSelection(EditText editField, Emoji emoji, int verticalAlignment)
	{
		// min and max put the bounds in order, since the selection start can be past the end when
		// text is selected backwards.
		int selectionStart = Math.min(editField.getSelectionStart(), editField.getSelectionEnd());
		int selectionEnd = Math.max(editField.getSelectionStart(), editField.getSelectionEnd());

		// A code point above U+FFFF becomes a surrogate pair, so chars holds one or two chars and
		// the span below covers exactly those.
		char[] chars = Character.toChars(emoji.getAppleCodePoint());
		StringBuilder sb = new StringBuilder();
		sb.append(chars);

		Editable editable = editField.getEditableText();
		editable.replace(selectionStart, selectionEnd, sb);

		EmojiSpan emojiSpan = getSpanForEmoji(emoji, verticalAlignment);

		// Set after replace, on the inserted characters starting at the old selection start.
		// Exclusive on both ends, so text typed next to the emoji is not pulled into the span.
		editable.setSpan(emojiSpan, selectionStart, selectionStart + chars.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public void addEmojiSpans(Spannable spannable, int verticalAlignment)
	{
		for (int i = 0; i < spannable.length(); i++)
		{
			int codePoint = Character.codePointAt(spannable, i);
			int charCount = Character.charCount(codePoint);

			// A null result means the code point is not a known emoji, and that position is left
			// unchanged.
			Emoji emoji = emojis.getEmojiForCodePoint(codePoint);
			if (emoji != null)
			{
				EmojiSpan emojiSpan = getSpanForEmoji(emoji, verticalAlignment);

				spannable.setSpan(emojiSpan, i, i + charCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public String convertEmojiSpansToImageTags(String html)
	{
		StringBuilder sb = new StringBuilder(html.length());
		for (int i = 0; i < html.length(); i++)
		{
			int codePoint = Character.codePointAt(html, i);
			int charCount = Character.charCount(codePoint);

			Emoji emoji = emojis.getEmojiForCodePoint(codePoint);
			if (emoji != null)
			{
				// %03d pads the index to three digits: index 7 gives emoji_007.png, and longer
				// indexes print in full.
				String url = String.format("file:///android_res/drawable/emoji_%1$03d.png", emoji.getIndex());

				sb.append("<img style=\"vertical-align:text-bottom\" height=24 width=24 src=\"").append(url).append("\">");
			}
			else
			{
				sb.appendCodePoint(codePoint);
			}

			// skip the rest of a surrogate pair; the loop adds the last step
			i += charCount - 1;
		}

		return sb.toString();
	}

	private EmojiSpan getSpanForEmoji(Emoji emoji, int verticalAlignment)
	{
		// The cast requires the emoji's drawable to be a BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(emoji.getImageResId());
		Bitmap bitmap = scaleBitmap(drawable.getBitmap());

		BitmapDrawable toUse = new BitmapDrawable(bitmap);
		// Setting the bounds to the scaled bitmap's intrinsic size is what gives the span its
		// drawn size.
		toUse.setBounds(0, 0, toUse.getIntrinsicWidth(), toUse.getIntrinsicHeight());

		return new EmojiSpan(toUse, verticalAlignment);
	}

	private Bitmap scaleBitmap(Bitmap in)
	{
		// Scales both sides by 0.75 with filtering, so a 64 by 64 bitmap becomes 48 by 48.
		float scale = 0.75f;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, true);
	}
}
