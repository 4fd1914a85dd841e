/*
 * Narrows the contact list to rows where each typed word is the start of some indexed word, with
 * matches sorted by collation. performFiltering runs on the Filter worker thread and, on first
 * use, builds a ContactRowSearchIndex from the adapter's unfiltered rows. publishResults then runs
 * on the UI thread and passes the rows to the adapter. The adapter's setRows calls reset, which
 * drops the index and bumps a generation counter, so an index still being built from old rows is
 * not kept.
 */
package com.sylaza.beluga.contacts.tab;

import android.widget.Filter;

import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.debug.Tracer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.text.Collator;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class AllContactsListFilter extends Filter {
    private static String TAG = "AllContactsListFilter";

    private final BelugaSessionLog belugaSessionLog;
    private AllContactsListAdapter adapter;
    private ContactRowSearchIndex contactsIndex;
    /**
     * Incremented by reset under this object's lock; volatile so the worker thread reads the
     * latest value.
     */
    private volatile int indexGeneration;

    @Inject
    AllContactsListFilter(BelugaSessionLog belugaSessionLog) {
        this.belugaSessionLog = belugaSessionLog;
    }

    public AllContactsListAdapter getAdapter() {
        return adapter;
    }

    void setAdapter(final AllContactsListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Synchronized with the store in performFiltering, so an index is kept only if no reset
     * happened after its build started.
     */
    synchronized void reset() {
        this.contactsIndex = null;
        indexGeneration++;
    }



    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Tracer.initCurrentTrace(10L);
        Tracer tracer = Tracer.startTracer("NewContactPickerInMemoryListFilter.Filtering");

        FilterResults results = new FilterResults();

        try{
            // Read before the rows are taken, so a reset from this point on makes the generations
            // differ and the built index is not stored.
            final int generation = indexGeneration;
            ImmutableList<ListRow>originalRowsRef = adapter.getOriginalRows();
            if (constraint == null || constraint.length() == 0) {
                // No values means show everything; count -1 marks this case in the session log.
                results.values = null;
                results.count = -1;
            } else {
                // Local copy, since reset may null the field from the UI thread at any time.
                ContactRowSearchIndex contactsIndex = this.contactsIndex;
                if(contactsIndex == null) {
                    contactsIndex = new ContactRowSearchIndex();
                    contactsIndex.addToIndex(originalRowsRef);
                    synchronized (this) {
                        // Example: setRows during a build raises indexGeneration from 3 to 4, so
                        // the index built under 3 serves this query only and the next query builds
                        // a new one.
                        if (generation == indexGeneration) {
                            this.contactsIndex = contactsIndex;
                        }
                    }
                }

                // Lowercased to match the index, whose tokens are lowercased the same way.
                String filterString = constraint.toString().toLowerCase();


                Set<ContactRow> currentResults = contactsIndex.getMatchingRowsInIndex(filterString);

                List<ContactRow> newRows  = Lists.newArrayList(currentResults);

                // Matches come from a hash set, so they are sorted again by the same collation
                // order as the full list; no section headers are added.
                Collections.sort(newRows, new ContactRowComparator(Collator.getInstance()));

                FilterResult filterResult = new FilterResult(ImmutableList.<ListRow>copyOf(newRows));
                results.values = filterResult;
                results.count = filterResult.size();
            }
        } finally {
            long elapsed = tracer.stop();
            Tracer.clearAndPrintCurrentTrace(TAG);

            // In finally, so every run is logged with query length, match count and elapsed
            // milliseconds, including runs that throw.
            belugaSessionLog.reportEvent("ALL_CONTACTS_FILTER_RESULT",
                    ImmutableMap.of("l", Integer.toString(constraint != null ? constraint.length() : 0),
                            "c", Integer.toString(results.count),
                            "e", Long.toString(elapsed)));
        }


        return results;
    }

    @Override
    protected void publishResults(final CharSequence constraint, final FilterResults results) {
        // Null values come from an empty query, so the full list is restored.
        if(results == null || results.values == null) {
            adapter.resetFilter();
        } else {
            FilterResult filterResult = (FilterResult)results.values;
            adapter.handleFilteredResult(filterResult.size(), filterResult.rows);
        }
    }

    /**
     * Carries the filtered rows from the worker thread to publishResults in FilterResults.values.
     */
    static class FilterResult {
        final ImmutableList<ListRow> rows;

        public FilterResult(ImmutableList<ListRow> rows) {
            this.rows = rows;
        }

        int size() {
            return rows.size();
        }

    }
}
