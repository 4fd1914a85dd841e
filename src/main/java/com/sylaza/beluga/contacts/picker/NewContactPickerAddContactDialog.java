/*
 * Dialog that collects a name plus either an email address or a phone number, as chosen by the
 * type given at construction. Only the field for that type is shown, and it is prefilled with
 * initialIdentifier. Add checks the name, then the identifier; on a failed check an error dialog
 * appears and this dialog stays open. On success the dialog closes and reports OK to the listener
 * with the trimmed name and the checked identifier. Cancel closes it and reports CANCEL with
 * nulls. The listener is optional, and without one the result is lost.
 */
package com.sylaza.beluga.contacts.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sylaza.beluga.R;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.contacts.BelugaPhoneNumberUtils;
import com.sylaza.beluga.contacts.ContactIdentifierType;
import com.sylaza.beluga.contacts.EmailAddressUtils;
import com.google.common.base.CharMatcher;

class NewContactPickerAddContactDialog extends Dialog {

    private final ContactIdentifierType type;
    private final String initialIdentifier;

    /**
     * May stay null; every callback is guarded.
     */
    private Listener listener;

    private EditText editName;
    private EditText editEmail;
    private EditText editPhone;
    private Button addButton;
    private Button cancelButton;

    //constructor

    NewContactPickerAddContactDialog(Context context, ContactIdentifierType type, String initialIdentifier) {
        super(context);
        this.type = type;
        this.initialIdentifier = initialIdentifier;
    }

    //overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fixed default that the layout set below does not change.
        setTitle("Add Person"); //default title
        setContentView(R.layout.new_contact_picker_add_person_dialog);

        editName = (EditText) findViewById(R.id.add_email_name);
        editEmail = (EditText) findViewById(R.id.add_email_address);
        editPhone = (EditText) findViewById(R.id.add_phone_number);
        addButton = (Button) findViewById(R.id.add_email_add_button);
        cancelButton = (Button) findViewById(R.id.add_email_cancel_button);

        // Any type other than EMAIL_ADDRESS is treated as a phone number.
        if (type == ContactIdentifierType.EMAIL_ADDRESS) {
            editEmail.setText(initialIdentifier);
            editPhone.setVisibility(View.GONE);
        } else {
            editPhone.setText(initialIdentifier);
            editEmail.setVisibility(View.GONE);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

    }

    private void onAddClicked() {
        String displayName = editName.getText().toString();
        // Leading and trailing whitespace is removed, so a name of only spaces becomes empty and
        // is rejected below.
        displayName = CharMatcher.WHITESPACE.trimFrom(displayName);

        // The error dialog opens over this one, which stays open so the user can correct the name.
        if (StringUtil.isEmptyOrNull(displayName)) {
            Resources resources = getContext().getResources();
            String title = resources.getString(R.string.app_name);
            String msg = resources.getString(R.string.add_person_dialog_error_missing_name);
            Dialogs.showErrorDialog(getContext(), title, msg);
        } else {
            String identifier;

            if (type == ContactIdentifierType.EMAIL_ADDRESS) {
                identifier = validateEmailAddress();
            } else {
                identifier = validatePhoneNumber();
            }

            // Null means the check already showed its own error, so the dialog stays open.
            if (identifier != null) {
                // Dismissed before the listener runs, so the listener sees a closed dialog.
                dismiss();
                if (listener != null) {
                    listener.onDialogFinished(Result.OK, displayName, identifier);
                }
            }
        }
    }

    private String validateEmailAddress() {
        String address = editEmail.getText().toString();
        // The trimmed address is what gets checked and returned, not the raw text.
        address = CharMatcher.WHITESPACE.trimFrom(address);
        if (!EmailAddressUtils.looksLikeEmailAddressSimple(address)) {
            Resources resources = getContext().getResources();
            String title = resources.getString(R.string.app_name);
            String msg = resources.getString(R.string.add_person_dialog_error_invalid_email_address);
            Dialogs.showErrorDialog(getContext(), title, msg);
            address = null;
        }
        return address;
    }

    private String validatePhoneNumber() {
        String phoneNumber = editPhone.getText().toString();
        phoneNumber = CharMatcher.WHITESPACE.trimFrom(phoneNumber);
        // The number passed on is whatever sanitizeNumberForInvitations returns, which may differ
        // from what was typed; a null result is treated as invalid input.
        phoneNumber = BelugaPhoneNumberUtils.sanitizeNumberForInvitations(phoneNumber);
        if (phoneNumber == null) {
            Resources resources = getContext().getResources();
            String title = resources.getString(R.string.app_name);
            String msg = resources.getString(R.string.add_person_dialog_error_invalid_phone_number);
            Dialogs.showErrorDialog(getContext(), title, msg);
            phoneNumber = null;
        }
        return phoneNumber;
    }

    private void onCancelClicked() {
        // Cancel skips all checks and reports no values.
        dismiss();
        if (listener != null) {
            listener.onDialogFinished(Result.CANCEL, null, null);
        }
    }

    //get and set

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    //listener

    abstract static class Listener {

        /**
         * @param result          CANCEL unless the user pressed the Add button - then this is OK
         * @param displayName     the full name that the user typed into the name field - or null if cancelled
         * @param identifierValue the email address or phone number that the user typed into the relevant field, validated for correct format - or null
         */
        public abstract void onDialogFinished(Result result, String displayName, String identifierValue);

    }

    /**
     * The outcome passed to Listener.onDialogFinished.
     */
    static enum Result {
        OK,
        CANCEL;
    }

}
