/*
 * Tests EmojiUtil, fetched from the test support's lookup, on two paths. The first scans a string
 * for known emoji code points, either attaching EmojiSpans or rendering them as HTML img tags. The
 * second inserts one emoji into an EditText over its selection. Inserting Emojis.EMOJIS.get(1)
 * yields U+E056, so index 1 of that list is that code point. Code points that are not known,
 * including a supplementary one written as a surrogate pair, are left as they are.
 */
package com.sylaza.beluga.emoji;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.widget.EditText;

import com.sylaza.beluga.testing.BelugaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiUtilTest {
    private final EmojiUtil emojiUtil = BelugaTestSupport.get(EmojiUtil.class);

    @Test
    public void knownCodePointsGetSpansAndImageTags() {
        // U+E415 and U+E057 are emoji 0 and 2; U+E000 and the supplementary U+1F600 are not known.
        String text = "a\ue415b\ue000\ud83d\ude00\ue057";
        SpannableString spannable = new SpannableString(text);
        emojiUtil.addEmojiSpans(spannable, DynamicDrawableSpan.ALIGN_BOTTOM);
        EmojiSpan[] spans = spannable.getSpans(0, text.length(), EmojiSpan.class);
        // Only the two known code points get spans. The string's indices run a=0, U+E415=1, b=2,
        // U+E000=3, then the surrogate pair at 4 and 5, so U+E057 lands at 6.
        assertEquals(2, spans.length);
        assertEquals(1, spannable.getSpanStart(spans[0]));
        assertEquals(2, spannable.getSpanEnd(spans[0]));
        assertEquals(6, spannable.getSpanStart(spans[1]));
        assertEquals(DynamicDrawableSpan.ALIGN_BOTTOM, spans[0].getVerticalAlignment());

        String img = "<img style=\"vertical-align:text-bottom\" height=24 width=24 "
                + "src=\"file:///android_res/drawable/emoji_%03d.png\">";
        // The format pads the emoji index to three digits, so emoji 0 becomes emoji_000.png and
        // emoji 2 becomes emoji_002.png. All other characters, the surrogate pair included, pass
        // through unchanged.
        assertEquals("a" + String.format(img, 0) + "b\ue000\ud83d\ude00" + String.format(img, 2),
                emojiUtil.convertEmojiSpansToImageTags(text));
    }

    @Test
    public void insertingReplacesTheSelection() {
        EditText edit = new EditText(BelugaTestSupport.app());
        edit.setText("hello");
        // Selection 1 to 3 covers "el", so the emoji replaces those two characters: "h" plus the
        // emoji plus "lo". The span then covers the single character at 1 to 2.
        edit.setSelection(1, 3);
        emojiUtil.insertEmojiAtSelection(edit, Emojis.EMOJIS.get(1), DynamicDrawableSpan.ALIGN_BASELINE);
        assertEquals("h\ue056lo", edit.getText().toString());
        Spanned text = edit.getText();
        EmojiSpan span = text.getSpans(0, text.length(), EmojiSpan.class)[0];
        assertEquals(1, text.getSpanStart(span));
        assertEquals(2, text.getSpanEnd(span));
        assertEquals(DynamicDrawableSpan.ALIGN_BASELINE, span.getVerticalAlignment());
    }
}
