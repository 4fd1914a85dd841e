/*
 * Shows one list that mixes contact rows and pod rows, and hands the building of each row's view
 * to the contacts adapter or the pod adapter. setRows replaces the whole list and notifies the
 * view. The adapter declares two view types so a recycled view is only reused for a row of its own
 * kind.
 */
package com.sylaza.beluga.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.contacts.tab.AllContactsListAdapter;
import com.sylaza.beluga.contacts.tab.ContactRow;
import com.sylaza.beluga.podlist.PodListAdapter;
import com.sylaza.beluga.podlist.PodRow;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

public class SearchListAdapter extends BaseAdapter {
  private final AllContactsListAdapter allContactsListAdapter;
  private final PodListAdapter podListAdapter;
  private ImmutableList<ListRow> rows = ImmutableList.of();

  private static final int CONTACT_TYPE = 0;
  private static final int POD_TYPE = 1;
  
  @Inject
  public SearchListAdapter(
      AllContactsListAdapter allContactsListAdapter,
      PodListAdapter podListAdapter) {
    this.allContactsListAdapter = allContactsListAdapter;
    this.podListAdapter = podListAdapter;
  }
  
  /**
   * Replaces all rows at once; notifyDataSetChanged makes the ListView query count, types and
   * views again.
   */
  void setRows(ImmutableList<ListRow> rows) {
    this.rows = rows;
    notifyDataSetChanged();
  }

  ImmutableList<ListRow> getRows() {
    return rows;
  }
  
  @Override
  public int getViewTypeCount() {
    // If this method is not overridden, BaseAdapter automatically
    // returns 1 type for all views - this is for the case where
    // all views are of the same type and we can reuse view object
    // of one type for all others.
    return 2;
  }
  
  @Override
  public int getItemViewType(int position) {
    ListRow o = getItem(position);
    // Contact rows map to type 0 and every other row to 1, which stays inside the range 0 to
    // getViewTypeCount() minus one that ListView expects.
    return o.getType() == ListRow.Type.CONTACT_ROW ? 0 : 1;
  }  
  
  @Override
  public int getCount() {
    return rows.size();
  }

  @Override
  public ListRow getItem(int i) {
    return rows.get(i);
  }

  @Override
  public long getItemId(int i) {
    // The id is the position, so ids are not stable when setRows changes the list.
    return i;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ListRow o = getItem(position);
    View v;
    
    if (o.getType() == ListRow.Type.CONTACT_ROW) {
      v = allContactsListAdapter.getViewForContact((ContactRow) o, convertView);
    } else {
      // Any row that is not CONTACT_ROW must be a PodRow, or this cast throws.
      PodRow podRow = (PodRow) o;
      v = podListAdapter.getViewForPod(podRow.getPodSummary(), convertView);
    }
    return v;
  }
  
}
