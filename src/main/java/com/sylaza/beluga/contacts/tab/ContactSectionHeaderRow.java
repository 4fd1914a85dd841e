/*
 * A section header row in the contacts list, carrying only its title.
 */
package com.sylaza.beluga.contacts.tab;

import com.sylaza.beluga.common.ListRow;

class ContactSectionHeaderRow implements ListRow {
    private final String title;

    ContactSectionHeaderRow(String title) {
        this.title = title;
    }

    public Type getType() {
        return Type.CONTACT_SECTION_HEADER;
    }

    String getTitle() {
        return title;
    }

}
