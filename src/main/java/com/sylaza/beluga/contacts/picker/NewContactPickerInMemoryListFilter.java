/*
 * Filters the adapter's full row list in memory using two search indexes that are built on first
 * use and then kept. The lowercased prefix is looked up in the visible index first. The
 * non-visible index is built and searched only when that lookup finds nothing. Matches are sorted
 * by collation and published together with an optional add row, and each pass is reported to the
 * session log.
 */
package com.sylaza.beluga.contacts.picker;

import android.widget.Filter;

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

/**
 * Filters the adapter's original rows in memory using lazily built search indexes, first
 * over visible contacts and, if nothing matches, over non-visible contacts.
 */
public class NewContactPickerInMemoryListFilter extends NewContactPickerListFilter {
  private static final String TAG = "NewContactPickerListFilter";

  /**
   * Both indexes are created lazily inside performFiltering and are never cleared, so each one
   * reflects the original rows as they were when it was first built.
   */
  private NewContactRowSearchIndex visibleContactsIndex;
  private NewContactRowSearchIndex nonVisibleContactsIndex;
  private final BelugaSessionLog belugaSessionLog;

  @Inject
  public NewContactPickerInMemoryListFilter(BelugaSessionLog belugaSessionLog) {
    this.belugaSessionLog = belugaSessionLog;
  }

  @Override
  protected FilterResults performFiltering(CharSequence prefix) {
    Tracer.initCurrentTrace(10);

    Tracer tracer = Tracer.startTracer("NewContactPickerInMemoryListFilter.Filtering");

    final FilterResults results = new FilterResults();

    try {
      ImmutableList<NewContactPickerRow> originalRowsRef = adapter.getOriginalRows();

      // An empty or null prefix publishes null values with count -1. publishResults treats null
      // values as a reset to the unfiltered list.
      if ((prefix == null) || (prefix.length() == 0)) {
        results.values = null;
        results.count  = -1;
      } else {

        // Build the visible contacts index the first time we filter.
        if (visibleContactsIndex == null) {
          visibleContactsIndex = new NewContactRowSearchIndex();
          visibleContactsIndex.addToIndex(originalRowsRef, true);
        }

        // The prefix is lowercased once, and that lowercased form is used for both index lookups
        // and for the add row.
        String prefixString =  prefix.toString().toLowerCase();

        Set<NewContactPickerRow> currentResults =
            visibleContactsIndex.getMatchingRowsInIndex(prefixString);

        // The fallback happens only when the visible index has no matches. For example, if "jo"
        // matches two visible rows, the non-visible index is never built or searched.
        if (currentResults.size() == 0) {
          if (nonVisibleContactsIndex == null) {
            nonVisibleContactsIndex = new NewContactRowSearchIndex();
            nonVisibleContactsIndex.addToIndex(originalRowsRef, false);
          }

          currentResults = nonVisibleContactsIndex.getMatchingRowsInIndex(prefixString);
        }

        // The matches are copied into a list so they can be sorted by their collation keys with
        // the default-locale Collator.
        List<NewContactPickerRow> newRows = Lists.newArrayList(currentResults);

        Collections.sort(newRows, new NewContactPickerViewRowComparator(Collator.getInstance()));

        NewContactPickerAddPhoneOrEmailRow addPhoneOrEmailRow = getAddPhoneOrEmailRow(prefixString);

        NewContactPickerListFilter.FilterResult result =
            new NewContactPickerListFilter.FilterResult(ImmutableList.copyOf(newRows), addPhoneOrEmailRow);

        results.values = result;
        results.count  = result.size();
      }
    } finally {
      long elapsed = tracer.stop();
      Tracer.clearAndPrintCurrentTrace(TAG);

      belugaSessionLog.reportEvent("CONTACT_PICKER_FILTER_RESULT",
          ImmutableMap.of("l", Integer.toString(((prefix != null) ? prefix.length() : 0)), "c",
          Integer.toString(results.count), "e", Long.toString(elapsed)));
    }

    return results;
  }
}
