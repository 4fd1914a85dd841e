/*
 * Shared base for the picker filters. It holds the adapter that results are published to, packages
 * the matched rows with an optional row for adding a typed phone number or email, and sends null
 * values to the adapter's reset path.
 */
package com.sylaza.beluga.contacts.picker;

import android.widget.Filter;

import com.sylaza.beluga.contacts.BelugaPhoneNumberUtils;
import com.sylaza.beluga.contacts.ContactIdentifierType;
import com.sylaza.beluga.contacts.EmailAddressUtils;
import com.google.common.collect.ImmutableList;

/**
 * Base filter for the contact picker list that publishes its results to the
 * {@link NewContactPickerViewListAdapter}.
 */
abstract class NewContactPickerListFilter extends Filter {
  /**
   * Set by init. It must be set before filtering or publishing, because both subclasses and
   * publishResults dereference it.
   */
  NewContactPickerViewListAdapter adapter;

  static class FilterResult {
    final ImmutableList<NewContactPickerRow> rows;
    final NewContactPickerAddPhoneOrEmailRow addPhoneOrEmailRow;

    public FilterResult(ImmutableList<NewContactPickerRow> rows,
        NewContactPickerAddPhoneOrEmailRow addPhoneOrEmailRow) {
      this.rows = rows;
      this.addPhoneOrEmailRow = addPhoneOrEmailRow;
    }

    /**
     * Counts the rows plus one for an add row, so 5 rows with an add row gives 6, and 0 rows
     * without one gives 0.
     */
    int size() {
      return rows.size() + ((addPhoneOrEmailRow != null) ? 1 : 0);
    }
  }

  void init(NewContactPickerViewListAdapter adapter) {
    this.adapter = adapter;
  }

  NewContactPickerAddPhoneOrEmailRow getAddPhoneOrEmailRow(String prefixString) {
    // If the prefix looks like a phone number or email address, offer a row for it.
    NewContactPickerAddPhoneOrEmailRow addPhoneOrEmailRow = null;

    // Phone numbers are checked before emails, so a prefix that satisfies both checks gets a phone
    // number row.
    if (BelugaPhoneNumberUtils.looksLikeStartOfTelephoneNumber(prefixString)) {
      addPhoneOrEmailRow = new NewContactPickerAddPhoneOrEmailRow(prefixString,
          ContactIdentifierType.PHONE_NUMBER);
    } else if (EmailAddressUtils.looksLikeEmailAddressPrefix(prefixString)) {
      addPhoneOrEmailRow = new NewContactPickerAddPhoneOrEmailRow(prefixString,
          ContactIdentifierType.EMAIL_ADDRESS);
    }

    return addPhoneOrEmailRow;
  }

  @Override
  protected void publishResults(CharSequence charSequence, FilterResults results) {
    // Null values mean no filter is active, as with an empty prefix in the in-memory filter, so
    // the adapter resets. An empty but non-null result is published as a filtered result instead.
    if ((results == null) || (results.values == null)) {
      adapter.resetFilter();
    } else {
      FilterResult filterResult = (FilterResult)results.values;
      adapter.handleFilteredResult(filterResult.size(), filterResult.rows,
          filterResult.addPhoneOrEmailRow);
    }
  }
}
