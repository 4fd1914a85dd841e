package com.sylaza.beluga.contacts.picker;

import com.sylaza.beluga.contacts.ContactIdentifierType;

/**
 * A pseudo-contact used to represent the contact picker rows that say "Phone: ..." and "Email: ...".
 */
class NewContactPickerAddPhoneOrEmailRow {

    private final String prefix;
    private final ContactIdentifierType type;

    /**
     * Both values are stored as given and never change. type decides which identifier kind the row
     * stands for.
     */
    NewContactPickerAddPhoneOrEmailRow(String prefix, ContactIdentifierType type) {
        this.prefix = prefix;
        this.type = type;
    }

    public String getPrefix() {
        return prefix;
    }

    public ContactIdentifierType getType() {
        return type;
    }

}
