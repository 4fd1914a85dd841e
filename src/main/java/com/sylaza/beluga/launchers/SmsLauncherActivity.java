/*
 * Takes a phone number from the intent's data URI, looks it up among the merged contacts, and
 * opens pod creation addressed to the matching contact. onActivityCreate sanitizes the number and
 * wires the operation's listener and title bar progress, onResume starts the get_merged_contacts
 * request filtered by that number, and the success handler scans the returned clusters for a
 * matching phone number. Operation state is saved and restored across recreation, and the listener
 * is cleared on destroy. Every outcome, including errors or no match, ends by finishing the
 * activity.
 */
package com.sylaza.beluga.launchers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.contacts.BelugaPhoneNumberUtils;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactPhoneNumber;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.ContactsClustererResult;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.ops.TitlebarProgressProgressIndicator;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.base.Objects;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class SmsLauncherActivity extends BelugaActivity {

  @InjectView(R.id.sms_launcher_titlebar) private TitleBar titlebar;

  @Inject private BelugaServiceOperation getMergedContactsUiOperation;

  /**
   * Set only when sanitization succeeds; used both as the request's phone filter and as the key
   * compared against each contact's sanitized number.
   */
  private String telephoneNumberFromIntent;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.sms_launcher);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    Intent intent = getIntent();
    Uri uri = intent.getData();
    // For a data URI such as sms:123, this yields 123; getData is expected to be non-null here.
    String schemeSpecific = uri.getSchemeSpecificPart();

    String sanitized = BelugaPhoneNumberUtils.sanitizeNumberForInvitations(schemeSpecific);

    // A null result means the sanitizer rejected the number, so an error dialog is shown with a
    // listener that finishes the activity instead of running the lookup.
    if (sanitized == null) {
      Dialogs.showErrorDialog(this,
          getString(R.string.app_error_dialog_title),
          getString(R.string.sms_error_only_us_numbers),
          new Dialogs.FinishActivityListener(this));
    } else {
      telephoneNumberFromIntent = sanitized;

      // Both outcomes reset the operation before handling the result, and both handlers end by
      // finishing the activity.
      getMergedContactsUiOperation.setOnCompletedListener(
          new BelugaServiceOperation.OnCompletedListener() {
        @Override
        public void onSucceeded(OperationResult operationResult) {
          getMergedContactsUiOperation.reset();
          onGetMergedContactsSucceeded(operationResult);
        }

        @Override
        public void onFailed(ServiceException e) {
          getMergedContactsUiOperation.reset();
          onGetMergedContactsError(e);
        }
      });

      getMergedContactsUiOperation.setOperationProgressIndicator(
          new TitlebarProgressProgressIndicator(titlebar));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The listener is dropped before the operation is told about the destroy so a late completion
    // cannot call into this finished activity.
    getMergedContactsUiOperation.setOnCompletedListener(null);
    getMergedContactsUiOperation.onActivityDestroyed();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Skips starting a second request when one is already running, for example after state was
    // restored or on a repeated resume.
    if (!getMergedContactsUiOperation.isRunning()) {
      Bundle params = new Bundle();

      // Clustering is enabled because the success handler reads getClusters(); the number filter
      // narrows the at most 1000 phone contacts to those matching the intent's number.
      GetMergedContactsParams getMergedContactsParams = GetMergedContactsParams.newBuilder()
          .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL)
          .setBelugaFilter(GetAllBelugaContactsParams.BELUGA_CONTACTS)
          .setMaxPhoneContactsToReturn(1000)
          .setPhoneNumberFilterString(telephoneNumberFromIntent)
          .setClusteringEnabled(true)
          .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL)
          .setBestEffort(false)
          .build();

      params.putParcelable("getMergedContactsParams", getMergedContactsParams);
      // Runs asynchronously; the result comes back through the listener set in onActivityCreate.
      getMergedContactsUiOperation.start("get_merged_contacts", params);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under the same key that onRestoreInstanceState reads back.
    outState.putParcelable("getMergedContactsUiOperation",
        getMergedContactsUiOperation.onSaveInstanceState());
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    getMergedContactsUiOperation.onRestoreInstanceState(
        inState.getParcelable("getMergedContactsUiOperation"));
  }

  private void onGetMergedContactsSucceeded(OperationResult operationResult) {
    // Assumes the operation's result data is a GetContactsResult.
    GetContactsResult getContactsResult =
        (GetContactsResult) operationResult.getResultDataParcelable();
    ContactsClustererResult clusters = getContactsResult.getClusters();
    ContactWithIdentifier newContactWithIdentifier = getContactWithIdentifierFromResult(clusters);

    // A match opens pod creation with the contact in the to extra; no match just finishes.
    if (newContactWithIdentifier != null) {
      // Launch the NewCreatePodActivity
      Intent intent = new Intent(this, NewCreatePodActivity.class);
      intent.putExtra("to", newContactWithIdentifier);
      startActivity(intent);
      finish();
    } else {
      finish();
    }
  }

  private ContactWithIdentifier getContactWithIdentifierFromResult(
      ContactsClustererResult clusters) {
    // The first phone number, in cluster and contact order, whose sanitized form equals the
    // intent's number wins. If that cluster has a Beluga contact, it is returned with its Beluga
    // identifier in preference to the phone contact that matched.
    for (ContactCluster contactCluster : clusters.getClusters()) {
      for (Contact contact : contactCluster.getContacts()) {
        for (ContactPhoneNumber phoneNumber: contact.getPhoneNumbers()) {
          String number = BelugaPhoneNumberUtils.sanitizeNumberForInvitations(
              phoneNumber.getCanonicalizedString());

          if (Objects.equal(number, telephoneNumberFromIntent)) {
            if (contactCluster.hasBelugaContact()) {
              Contact belugaContact =
                  contactCluster.getBelugaContact();

              return new ContactWithIdentifier(belugaContact,
                  belugaContact.getBelugaIdentifier());
            }
            return new ContactWithIdentifier(contact, phoneNumber);
          }
        }
      }
    }
    // Reached when no number matches, which makes the caller finish without opening pod creation.
    return null;
  }

  private void onGetMergedContactsError(ServiceException e) {
    // Errors end the activity without showing any message.
    finish();
  }

}
