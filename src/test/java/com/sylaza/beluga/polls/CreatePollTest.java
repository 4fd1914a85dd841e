/*
 * Follows a poll from the new-pod screen into a created pod. The new-pod menu starts the poll
 * editor, and the editor's started intent opens a fresh create screen. Sending from that screen
 * creates a pod whose last update carries the poll. Along the way, rows are added up to a limit
 * and removed with renumbering, and choice text is trimmed. The editor's intent is copied before
 * use, so a second create screen can start from the same poll and show that discarding the draft
 * drops it.
 */
package com.sylaza.beluga.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.compose.NewComposeView;
import com.sylaza.beluga.compose.SendTestSupport;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.pods.Poll;
import com.sylaza.beluga.testing.BelugaTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreatePollTest {
    @Test
    public void pollFromTheNewPodMenuIsTheFirstUpdate() {
        BelugaTestSupport.signUp("Dee", "Fox");
        Activity newPod = Robolectric.buildActivity(NewCreatePodActivity.class).setup().get();
        // The next started intent after this menu click is built as CreatePollActivity, so this
        // item opens the poll editor.
        shadowOf(newPod).clickMenuItem(R.id.camera);
        Activity poll = Robolectric.buildActivity(CreatePollActivity.class, SendTestSupport.nextStarted(newPod))
                .setup().get();

        ((EditText) poll.findViewById(R.id.poll_question)).setText("Where to?");
        TableLayout table = (TableLayout) poll.findViewById(R.id.poll_choices_table);
        // The editor opens with two choice rows.
        assertEquals(2, table.getChildCount());
        View more = poll.findViewById(R.id.poll_add_more_link);
        // Nine clicks from two rows would make eleven, yet the table holds ten afterwards, and the
        // add link is hidden once ten are reached.
        for (int i = 0; i < 9; i++) {
            more.performClick();
        }
        assertEquals(10, table.getChildCount());
        assertEquals(View.INVISIBLE, more.getVisibility());
        // Removing the tenth row leaves the ninth labelled "9.", so numbering holds after a
        // discard.
        table.getChildAt(9).findViewById(R.id.poll_row_discard).performClick();
        assertEquals("9.", ((android.widget.TextView) table.getChildAt(8).findViewById(R.id.poll_row_index))
                .getText().toString());
        ((EditText) table.getChildAt(0).findViewById(R.id.poll_row_data)).setText("Beach");
        ((EditText) table.getChildAt(1).findViewById(R.id.poll_row_data)).setText(" Hills ");
        // The editor hands the poll onward by starting the next screen with an intent.
        poll.findViewById(R.id.poll_next_button).performClick();

        Intent withPoll = SendTestSupport.nextStarted(poll);
        // A copy, so the discard check below can start from the same poll.
        Intent withPollAgain = new Intent(withPoll);
        NewCreatePodActivity create = Robolectric.buildActivity(NewCreatePodActivity.class, withPoll)
                .setup().get();
        SendTestSupport.pickByAddress(create, BelugaTestSupport.uniqueEmail(), "Gil Hay");

        // No text: the poll alone is the first update.
        create.findViewById(R.id.new_compose_button_send).performClick();
        BelugaTestSupport.idleUntil(create::isFinishing, 20000);
        // The second path segment of the started pod screen's data URI is the new pod's id.
        String podId = SendTestSupport.nextStarted(create).getData().getPathSegments().get(1);
        Poll sent = BelugaTestSupport.get(DataCache.class).getPodSummaryById(podId).getLastUpdate().getPoll();
        assertEquals("Where to?", sent.getQuestion());
        // Nine rows but only two filled: the seven empty rows are left out, and " Hills " arrives
        // trimmed as "Hills".
        assertEquals(Arrays.asList("Beach", "Hills"), sent.getChoices());

        // Discarding the draft (the X shows when the message box shrinks) drops the poll too.
        NewCreatePodActivity discarded = Robolectric.buildActivity(NewCreatePodActivity.class, withPollAgain).setup().get();
        // Checked first so that the later false result comes from the discard, not from a missing
        // poll.
        assertTrue(((NewComposeView) discarded.findViewById(R.id.create_compose)).createOutgoingUpdate().hasPoll());
        // Focus moves into the message box and then out to the shrunk basket before the discard
        // control is clicked.
        discarded.findViewById(R.id.new_compose_edit).requestFocus();
        discarded.findViewById(R.id.new_contact_picker_basket_shrunk).requestFocus();
        discarded.findViewById(R.id.new_compose_discard).performClick();
        assertFalse(((NewComposeView) discarded.findViewById(R.id.create_compose)).createOutgoingUpdate().hasPoll());
    }
}
