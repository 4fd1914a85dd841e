/*
 * Lets the user build a poll from a question and a table of choice rows, then hands it on to pod
 * creation. The table starts with two rows. The add-more link adds rows up to MAX_CHOICES, and
 * each row's discard button removes it. addChoiceRow labels each new row from the current child
 * count. removeRow relabels the rows that shift up and refills the table to two rows through
 * ensureEnoughRows. On next, the trimmed non-blank choices go into a Poll, which is sent as the
 * "poll" extra to NewCreatePodActivity.
 */
package com.sylaza.beluga.polls;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.pods.Poll;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;

public class CreatePollActivity extends BelugaActivity {
    /**
     * Cap on the number of rows; it is checked before adding a row and again after, to hide the
     * add-more link.
     */
    private static final int MAX_CHOICES = 10;

    @InjectView(R.id.poll_question) private TextView ttQuestion;
    @InjectView(R.id.poll_choices_table) private TableLayout choicesTable;
    @InjectView(R.id.poll_add_more_link) private TextView addMoreLink;
    @InjectView(R.id.poll_next_button) private Button nextButton;

    @Inject private LayoutInflater layoutInflater;

    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {
        super.onBeforeActivityCreate(savedInstanceState);
        // The layout is set here, before onActivityCreate, because that method at once uses the
        // injected views.
        setContentView(R.layout.create_poll);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        // A fresh screen gets two empty choice rows.
        ensureEnoughRows();

        addMoreLink.setClickable(true);
        addMoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This keeps the table at MAX_CHOICES rows even if the link is still clickable.
                if (choicesTable.getChildCount() < MAX_CHOICES) {
                    addChoiceRow();
                } 
            }
        });
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
    }

    private void addChoiceRow() {
        // This is the count before the row is added, so the first row is labelled "1." and the
        // third "3.".
        final int index = choicesTable.getChildCount();
        // With attachToRoot false, the row gets the table's layout params but is not attached;
        // addView below attaches it.
        final View row = layoutInflater.inflate(R.layout.create_poll_choice, choicesTable, false);
        TextView ttIndex = (TextView)row.findViewById(R.id.poll_row_index);
        ttIndex.setText(Integer.toString(index + 1) + ".");
        ImageButton discardButton = (ImageButton)row.findViewById(R.id.poll_row_discard);
        // The listener captures the row view, not its index, because earlier removals shift
        // positions; removeRow finds the current position at click time.
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRow(row);
            }
        });
        choicesTable.addView(row);

        // Adding the tenth row hides the link.
        if (choicesTable.getChildCount() >= MAX_CHOICES) {
            addMoreLink.setVisibility(View.INVISIBLE);
        }
    }
    
    private void removeRow(View row) {
        int index = choicesTable.indexOfChild(row);
        choicesTable.removeViewAt(index);
        // Only rows after the removed one shift. Removing row 2 of 4 relabels the old rows 3 and 4
        // as "2." and "3.".
        for (int i = index; i < choicesTable.getChildCount(); ++i) {
            View child = choicesTable.getChildAt(i);
            TextView ttIndex = (TextView)child.findViewById(R.id.poll_row_index);
            ttIndex.setText(Integer.toString(i + 1) + ".");
        }
        // After a removal the count is below MAX_CHOICES, so the link must be shown again.
        addMoreLink.setVisibility(View.VISIBLE);

        // Discarding one of two rows leaves one, so an empty row is added back and at least two
        // always remain.
        ensureEnoughRows();
    }
    
    private void ensureEnoughRows() {
        int rowCount = choicesTable.getChildCount();
        // Adds rows until there are two; does nothing when two or more exist.
        for (int i = rowCount; i < 2; ++i) {
            addChoiceRow();
        }
    }
    
    private void onNextClicked() {
        String question = ttQuestion.getText().toString();
        final List<String> choices = Lists.newArrayList();
        for (int i = 0; i < choicesTable.getChildCount(); ++i) {
            View row = choicesTable.getChildAt(i);
            TextView ttChoice = (TextView)row.findViewById(R.id.poll_row_data);
            // Choices are trimmed and blank rows are skipped, so the list can be shorter than the
            // row count, or empty. The question is neither trimmed nor checked.
            String choiceText = ttChoice.getText().toString().trim();
            if (! StringUtil.isEmptyOrNull(choiceText)) {
                choices.add(choiceText);
            }
        }
        Poll poll = Poll.newBuilder()
            .setQuestion(question)
            .setChoices(choices)
            .build();

        Intent intent = new Intent(this, NewCreatePodActivity.class);
        intent.putExtra("poll", poll);
        startActivity(intent);
    }
}
