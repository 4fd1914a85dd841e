/*
 * Shows one contact's phone numbers and email addresses as a list and sends an invitation to the
 * one the user taps. onActivityCreate reads a ContactCluster from the launching intent, puts its
 * identifiers in order with phones first through sortIdentifiers, and hands them to the injected
 * InviteFriendListAdapter. A tap maps the row position back through that same adapter. Depending
 * on the item's class, it then builds an email intent or an SMS intent and shows it through a
 * chooser. It then reports an analytics event and finishes the activity.
 */
package com.sylaza.beluga.podlist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.contacts.ContactPhoneNumber;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class InviteFriendActivity extends BelugaActivity {

  @Inject
  private BelugaFlurry belugaFlurry;

  @Inject
  private DataCache dataCache;

  @InjectView(R.id.items_list) private ListView listView;
  @InjectView(R.id.item_title) private TextView ttTitle;

  @Inject private InviteFriendListAdapter inviteFriendListAdapter;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    // The layout is set in this earlier hook so that listView and ttTitle, which are looked up
    // from it, exist by the time onActivityCreate runs.
    setContentView(R.layout.invite_friend);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    // The "contactCluster" extra is required: without it contactCluster is null and the next line
    // throws.
    ContactCluster contactCluster = getIntent().getParcelableExtra("contactCluster");

    ImmutableList<ContactIdentifier> identifiers = contactCluster.getIdentifiers();
    ImmutableList<ContactIdentifier> identifiersSorted = sortIdentifiers(identifiers);

    String title = getString(R.string.invite_friend_title, contactCluster.getDisplayName());
    ttTitle.setText(title);

    // The adapter keeps this sorted list, so a row position counts phones first and then emails,
    // and onInviteItemClicked resolves positions against the same list.
    inviteFriendListAdapter.setContactIdentifiers(identifiersSorted);
    listView.setAdapter(inviteFriendListAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onInviteItemClicked(position);
      }
    });
  }

  /**
   * Sort the identifiers so that phone identifiers come before email identifiers.
   */
  private ImmutableList<ContactIdentifier> sortIdentifiers(
      ImmutableList<ContactIdentifier> identifiers) {
    // Two passes keep each type's original relative order. For example, [email A, phone B, email
    // C, phone D] becomes [B, D, A, C]. An identifier whose type is neither PHONE nor EMAIL is
    // dropped.
    ImmutableList.Builder<ContactIdentifier> builder = ImmutableList.builder();

    for (ContactIdentifier identifier : identifiers) {
      if (identifier.getIdentifierType() == ContactIdentifier.IdentifierType.PHONE) {
        builder.add(identifier);
      }
    }

    for (ContactIdentifier identifier : identifiers) {
      if (identifier.getIdentifierType() == ContactIdentifier.IdentifierType.EMAIL) {
        builder.add(identifier);
      }
    }

    return builder.build();
  }

  private void onInviteItemClicked(int position) {
    // The branch is chosen by the item's class, not by its IdentifierType. An item that is neither
    // subclass is ignored and the activity stays open.
    ContactIdentifier item = inviteFriendListAdapter.getItem(position);

    if (item instanceof ContactEmailAddress) {
      sendEmailInvite((ContactEmailAddress)item);
    } else if (item instanceof ContactPhoneNumber) {
      sendSmsInvite((ContactPhoneNumber)item);
    }
  }

  private void sendEmailInvite(ContactEmailAddress contactEmailAddress) {
    // meUser must be non-null, since its name is read below without a check.
    User meUser = dataCache.getMeUser();

    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("text/html");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
        new String[] { contactEmailAddress.getEmailAddress() });
    // Every email invite also carries a fixed blind-copy recipient in addition to the contact's
    // address.
    emailIntent.putExtra(android.content.Intent.EXTRA_BCC,
        new String[] { "invite+android@pods.example" });
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
        getString(R.string.email_invite_subject));

    // The body resource is formatted with the current user's first name before StringUtil
    // processes each line.
    String emailBody = StringUtil.stripLeadingTrailingWhitespaceOnEachLine(
        getString(R.string.email_invite_body, meUser.getName().getFirstName()));
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

    startActivity(Intent.createChooser(
        emailIntent, getString(R.string.tell_friends_send_mail_title)));

    belugaFlurry.reportStartEmailInvite();

    // Finishing right after the chooser starts means this screen is gone when the user returns
    // from the mail or messaging app.
    finish();
  }

  private void sendSmsInvite(ContactPhoneNumber contactPhoneNumber) {
    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
    // The recipient goes in the sms: URI using the canonicalized number, and the prefilled text
    // goes in the sms_body extra.
    smsIntent.setData(Uri.parse("sms:" + contactPhoneNumber.getCanonicalizedString()));
    smsIntent.putExtra("sms_body", getString(R.string.sms_invite_body));
    startActivity(Intent.createChooser(
        smsIntent, getString(R.string.tell_friends_send_sms_title)));
    belugaFlurry.reportStartSmsInvite();

    finish();
  }
}
