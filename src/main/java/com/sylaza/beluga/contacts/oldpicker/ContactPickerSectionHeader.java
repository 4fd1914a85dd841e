/*
 * A list row that only carries a title string, drawn by the adapter as a section header.
 */
package com.sylaza.beluga.contacts.oldpicker;

class ContactPickerSectionHeader implements ContactPickerRow {

  private final String title;

  ContactPickerSectionHeader(String title) {
    this.title = title;
  }

  @Override
  public Type getType() {
    return Type.SECTION_HEADER;
  }

  String getTitle() {
    return title;
  }

}
