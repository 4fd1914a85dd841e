package com.sylaza.beluga.contacts;

/**
 * Constants for contacts handling.
 */
public class ContactsConstants {
    /**
     * Upper bound on how many contacts one result returns.
     */
    public static final int MAX_CONTACTS_TO_RETURN = 1000;
    
    private ContactsConstants() {}
}
