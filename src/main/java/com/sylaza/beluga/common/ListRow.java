package com.sylaza.beluga.common;

/**
 * An interface implemented by list rows and sections.
 *
 */
public interface ListRow {
  /**
   * Each row reports one of the kinds below.
   */
  Type getType();

  public enum Type {
    /**
     * A section header for contact rows.
     */
    CONTACT_SECTION_HEADER,

    /**
     * A row containing information about a contact.
     */
    CONTACT_ROW,

    /**
     * A row containing information about a pod.
     */
    POD_ROW,
  }

}
