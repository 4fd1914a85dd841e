/*
 * Checks PollUtil.addPollText on three editables: an empty one, one already holding text, and one
 * given no poll. Existing text is followed by a blank line before the poll body. The body names
 * the update's sender, lists choices numbered from 1, and ends with a link line. A single PollSpan
 * covers just that link label, and a null poll leaves the text untouched.
 */
package com.sylaza.beluga.polls;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateBuilder;
import com.sylaza.beluga.pods.Poll;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PollUtilTest {
    @Test
    public void pollTextFollowsTheUpdateTextWithNumberedChoicesAndAVoteLink() {
        PodUpdate update = new PodUpdateBuilder().setFirstName("Ann").build();
        Poll poll = Poll.newBuilder().setQuestion("Lunch?").setChoices(Arrays.asList("Yes", "No")).build();
        // The expected text uses the first name "Ann", the question, "1. Yes" and "2. No", then
        // the link label and a trailing newline.
        String body = "Ann has attached a poll:\n\nLunch?\n1. Yes\n2. No\n\nClick here to vote\n";

        Editable empty = new SpannableStringBuilder();
        new PollUtil().addPollText(empty, update, poll);
        assertEquals(body, empty.toString());

        Editable withText = new SpannableStringBuilder("Hungry");
        new PollUtil().addPollText(withText, update, poll);
        assertEquals("Hungry\n\n" + body, withText.toString());
        // Exactly one PollSpan must be added across the whole text.
        PollSpan[] spans = withText.getSpans(0, withText.length(), PollSpan.class);
        assertEquals(1, spans.length);
        assertEquals("beluga://vote", spans[0].getURL());
        // The span's bounds enclose only the link label, not the line break after it.
        assertEquals("Click here to vote", withText.subSequence(withText.getSpanStart(spans[0]),
                withText.getSpanEnd(spans[0])).toString());

        Editable noPoll = new SpannableStringBuilder("Hungry");
        new PollUtil().addPollText(noPoll, update, null);
        assertEquals("Hungry", noPoll.toString());
    }
}
