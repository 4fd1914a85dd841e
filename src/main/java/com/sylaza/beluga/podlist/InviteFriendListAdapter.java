/*
 * Backs the invite list with one row per contact identifier. Each row shows a heading and an icon
 * chosen by identifier type, plus the identifier's display text. The list starts empty, so nothing
 * is drawn until setContactIdentifiers replaces it wholesale and triggers a redraw.
 */
package com.sylaza.beluga.podlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

public class InviteFriendListAdapter extends BaseAdapter {
  private final Context context;
  private final LayoutInflater layoutInflater;

  private ImmutableList<ContactIdentifier> contactIdentifiers =
      ImmutableList.of();

  @Inject
  public InviteFriendListAdapter(Context context, LayoutInflater layoutInflater) {
    this.context = context;
    this.layoutInflater = layoutInflater;
  }

  public ImmutableList<ContactIdentifier> getContactIdentifiers() {
    return contactIdentifiers;
  }

  public void setContactIdentifiers(ImmutableList<ContactIdentifier> contactIdentifiers) {
    this.contactIdentifiers = contactIdentifiers;
    // notifyDataSetChanged makes the attached ListView call getCount and getView again, so the new
    // list replaces every visible row.
    notifyDataSetChanged();
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public int getCount() {
    return contactIdentifiers.size();
  }

  @Override
  public ContactIdentifier getItem(int position) {
    return contactIdentifiers.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are simply positions, so an id does not stay with the same identifier across
    // setContactIdentifiers calls.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    // A recycled row is reused as it is. Every field below is rewritten, so nothing from the item
    // it showed before stays visible.
    if (v == null) {
      v = layoutInflater.inflate(R.layout.invite_friend_item, parent, false);
    }

    ImageView icon = (ImageView)v.findViewById(R.id.invite_friend_icon);
    TextView ttHeading = (TextView)v.findViewById(R.id.invite_friend_heading);
    TextView ttIdentifier = (TextView)v.findViewById(R.id.invite_friend_identifier);

    ContactIdentifier contactIdentifier = getItem(position);

    if (contactIdentifier.getIdentifierType() == ContactIdentifier.IdentifierType.EMAIL) {
      ttHeading.setText(R.string.invite_friend_email_heading);
      icon.setImageResource(R.drawable.action_mail);
    } else if (contactIdentifier.getIdentifierType() == ContactIdentifier.IdentifierType.PHONE) {
      ttHeading.setText(R.string.invite_friend_sms_heading);
      icon.setImageResource(R.drawable.action_message);
    } else {
      // Any type other than EMAIL or PHONE throws while the row is drawn. InviteFriendActivity's
      // sort removes such types before they reach this adapter.
      throw new IllegalStateException("Unknown identifier type");
    }
    ttIdentifier.setText(contactIdentifier.getDisplayString(context.getResources()));
    return v;
  }
}
