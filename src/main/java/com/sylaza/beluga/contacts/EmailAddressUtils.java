package com.sylaza.beluga.contacts;

import java.util.regex.Pattern;

/**
 * Loose checks for email addresses typed by the user.
 */
public class EmailAddressUtils {

    // something@, optionally followed by the start of a domain
    private static final Pattern EMAIL_PREFIX =
            Pattern.compile("[^\\s@]+@[^\\s@]*");

    // something@domain.tld
    private static final Pattern EMAIL_SIMPLE =
            Pattern.compile("[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+");

    private EmailAddressUtils() {}

    /**
     * True once the text has a local part and an '@', e.g. "jo@" or "jo@exa".
     */
    public static boolean looksLikeEmailAddressPrefix(String text) {
        return text != null && EMAIL_PREFIX.matcher(text).matches();
    }

    /**
     * True for a whole address of the form local@domain.tld.
     */
    public static boolean looksLikeEmailAddressSimple(String text) {
        return text != null && EMAIL_SIMPLE.matcher(text).matches();
    }
}
