package com.sylaza.beluga.contacts.oldpicker;

/**
 * Interface for an item in the contact list.
 */
interface ContactPickerRow {

  enum Type {
    SECTION_HEADER,
    CONTACT
  }

  /**
   * The adapter checks this before casting a row to ContactPickerContactRow.
   */
  Type getType();

}
