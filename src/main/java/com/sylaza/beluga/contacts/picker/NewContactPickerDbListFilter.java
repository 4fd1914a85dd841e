/*
 * Runs a contact search through the "get_merged_contacts" service operation on the filter's worker
 * thread and turns the returned clusters into picker rows. The prefix becomes the operation's
 * filter string, so matching happens in the operation, not in this class. NewContactPickerUtil
 * builds one identifier entry per phone number or email and then one row per entry. Every pass,
 * whether it succeeds or fails, is traced and reported to the session log.
 */
package com.sylaza.beluga.contacts.picker;

import android.os.Bundle;
import android.util.Log;
import android.widget.Filter;

import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.ContactsClustererResult;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.debug.Tracer;
import com.sylaza.beluga.ops.BelugaServiceOperationHelper;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

/**
 * A {@link NewContactPickerListFilter} that searches matching contacts by running the
 * merged contacts operation synchronously.
 */
class NewContactPickerDbListFilter extends NewContactPickerListFilter {
  private static final String TAG = "NewContactPickerDbListFilter";

  private final BelugaServiceOperationHelper belugaServiceOperationHelper;
  private final NewContactPickerUtil newContactPickerUtil;
  private final BelugaSessionLog belugaSessionLog;

  @Inject
  NewContactPickerDbListFilter(BelugaServiceOperationHelper belugaServiceOperationHelper,
      NewContactPickerUtil newContactPickerUtil, BelugaSessionLog belugaSessionLog) {
    this.belugaServiceOperationHelper = belugaServiceOperationHelper;
    this.newContactPickerUtil = newContactPickerUtil;
    this.belugaSessionLog = belugaSessionLog;
  }

  @Override
  protected FilterResults performFiltering(CharSequence prefix) {
    Tracer.initCurrentTrace(10);

    Tracer tracer = Tracer.startTracer("NewContactPickerDbListFilter.Filtering");

    FilterResults results = new FilterResults();

    try {
      // The prefix is passed as it was typed. Calling toString on a null prefix throws here, which
      // sends a null prefix to the catch branch.
      GetMergedContactsParams getMergedContactsParams = GetMergedContactsParams.newBuilder()
          .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL)
          .setBelugaFilter(GetAllBelugaContactsParams.ALL_CONTACTS)
          .setMaxPhoneContactsToReturn(1000)
          .setFilterString(prefix.toString())
          .setClusteringEnabled(true).setBestEffort(true)
          .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL)
          .build();

      Bundle params = new Bundle();
      params.putParcelable("getMergedContactsParams", getMergedContactsParams);

      // This call blocks the worker thread until the operation returns. If the result parcelable
      // is not a GetContactsResult, the cast below throws and the catch branch handles it.
      OperationResult operationResult =
          belugaServiceOperationHelper.runOperationSynchronously("get_merged_contacts", params, 5);

      GetContactsResult getContactsResult =
          (GetContactsResult)operationResult.getResultDataParcelable();

      ContactsClustererResult clusters = getContactsResult.getClusters();

      // Rows are built in two steps: first the identifier entries across all clusters, then a
      // lookup of each entry's contact in the cluster-by-contact map.
      ImmutableList<ContactWithIdentifier> contactsWithIdentifiers =
          newContactPickerUtil.generateContactsWithIdentifiers(clusters.getClusters());

      ImmutableList<NewContactPickerRow> rows =
          newContactPickerUtil.getRowsForContacts(clusters, contactsWithIdentifiers);

      // This filter offers the add row for the prefix in its original case, while the in-memory
      // filter passes a lowercased prefix.
      NewContactPickerAddPhoneOrEmailRow addPhoneOrEmailRow =
          getAddPhoneOrEmailRow(prefix.toString());

      NewContactPickerListFilter.FilterResult result =
          new NewContactPickerListFilter.FilterResult(ImmutableList.copyOf(rows), addPhoneOrEmailRow);

      results.values = result;
      // The count includes the optional add row, so three contact rows plus an add row gives 4.
      results.count  = result.size();
    } catch (Exception e) {
      Log.w(TAG, "Contact picker filtering failed", e);
      results.values = new NewContactPickerListFilter.FilterResult(ImmutableList.of(), null);
      results.count  = 0;
    } finally {
      // This block runs on both success and failure, so every pass logs the prefix length ("l", 0
      // for null), the result count ("c") and the elapsed time ("e").
      long elapsed = tracer.stop();
      Tracer.clearAndPrintCurrentTrace(TAG);

      belugaSessionLog.reportEvent("CONTACT_PICKER_FILTER_RESULT",
          ImmutableMap.of("l", Integer.toString(((prefix != null) ? prefix.length() : 0)), "c",
              Integer.toString(results.count), "e", Long.toString(elapsed)));
    }

    return results;
  }
}
