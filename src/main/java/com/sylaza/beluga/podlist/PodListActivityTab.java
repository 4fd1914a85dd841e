/*
 * Shows the pod list tab inside HomeActivity, listing pod summaries and contacts through
 * PodListAdapter. The parent pushes data in by calling updateList. Taps on the new-pod and
 * tell-friends rows are passed back to the parent. Taps on a pod or a contact open another screen.
 * parentActivity is set in onActivityCreate and cleared in onDestroy, so row taps and
 * gotoCreatePodActivity work only while this tab is hosted and alive.
 */
package com.sylaza.beluga.podlist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.pods.PodSummary;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class PodListActivityTab extends BelugaActivity {

  @Inject private PodListAdapter listAdapter;

  private HomeActivity parentActivity;

  @InjectView(R.id.pod_list) private ListView listView;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.pod_list);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    // This tab must be embedded in a HomeActivity; a parent of any other class makes this cast
    // throw.
    parentActivity = (HomeActivity)getParent();

    listView.setAdapter(listAdapter);
    listView.setItemsCanFocus(true);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        onItemClicked(position);
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dropping the parent reference after destroy keeps this tab from holding on to the
    // HomeActivity.
    parentActivity = null;
  }

  public void updateList(ImmutableList<PodSummary> podSummaries,
      ImmutableList<Contact> contactsUsingBeluga) {
    // The third list the adapter accepts is always passed empty from this tab.
    listAdapter.update(podSummaries, contactsUsingBeluga, ImmutableList.of());
  }

  private void onItemClicked(int position) {
    Object item = listAdapter.getItem(position);

    if (item == PodListAdapter.NEW_POD_BUTTON_SENTINEL) {
      parentActivity.gotoCreatePodActivity();
    } else if (item == PodListAdapter.TELL_FRIENDS_ITEM_SENTINEL) {
      parentActivity.tellFriends();
    } else if (item instanceof PodSummary) {
      PodSummary podSummary = (PodSummary)item;
      // A pod opens through an ACTION_VIEW intent on a content URI built from its id, so whichever
      // activity handles that URI shows the pod.
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("content://pods.example/pod/" + podSummary.getId()));
      startActivity(intent);
    } else if (item instanceof Contact) {
      Contact contact = (Contact)item;
      Intent intent = new Intent(this, NewCreatePodActivity.class);

      // The contact's Beluga identifier is preferred, with the primary phone as fallback. If
      // neither exists, the tap does nothing.
      ContactIdentifier identifier;
      if (contact.getBelugaIdentifier() != null) {
        identifier = contact.getBelugaIdentifier();
      } else {
        identifier = contact.getPrimaryPhone();
      }

      if (identifier != null) {
        ContactWithIdentifier contactWithIdentifier = new ContactWithIdentifier(contact, identifier);

        intent.putExtra("to", contactWithIdentifier);
        startActivity(intent);
      }
    }
  }

  void gotoCreatePodActivity() {
    parentActivity.gotoCreatePodActivity();
  }
}
