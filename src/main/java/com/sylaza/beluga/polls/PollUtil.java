/*
 * Appends a text form of a poll to an editable: the poster's first name, the question, the
 * numbered choices, and a "Click here to vote" line. That line carries a PollSpan pointing at the
 * vote URI. A null poll leaves the editable unchanged.
 */
package com.sylaza.beluga.polls;

import android.text.Editable;
import android.text.Spanned;

import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.Poll;

public class PollUtil {
    public void addPollText(Editable editable, PodUpdate update, Poll poll) {
        if (poll != null) {
            // A blank-line separator is added only when text is already present.
            if (editable.length() > 0) {
                editable.append("\n");
                editable.append("\n");
            }
            editable.append(update.getFirstName()).append(" has attached a poll:\n\n");
            editable.append(poll.getQuestion());
            editable.append("\n");
            for (int i = 0; i < poll.getChoices().size(); ++i) {
                String choice = poll.getChoices().get(i);
                // Choices are numbered from 1, so index 0 prints "1. ".
                editable.append(Integer.toString(i + 1)).append(". ");
                editable.append(choice);
                editable.append("\n");
            }
            editable.append("\n");
            // The start is taken before the link text is appended, so the span covers exactly that
            // text. SPAN_EXCLUSIVE_EXCLUSIVE keeps the trailing newline, and any text typed at the
            // edges, out of the span.
            int startIndex = editable.length();
            editable.append("Click here to vote");
            editable.setSpan(new PollSpan("beluga://vote"), startIndex, editable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editable.append("\n");
        }
    }
}
