/*
 * Normalizes phone numbers for two flows, signup and invitations, using Android's PhoneNumberUtils
 * to strip separators before any length or prefix check. Signup sanitizing accepts international
 * '+' numbers, 11-digit numbers starting with 1, and bare 10-digit numbers only when the default
 * locale uses NANP formatting. The signup formatting method applies the same prefix and locale
 * tests but formats the number instead of rejecting it. Invitation sanitizing reduces North
 * American forms to their 10-character local part, and a separate check tells whether typed text
 * could still be the start of a phone number.
 */
package com.sylaza.beluga.contacts;

import android.telephony.PhoneNumberUtils;

import com.sylaza.beluga.common.StringUtil;

import java.util.Locale;

public class BelugaPhoneNumberUtils {
    // strips separators, then formats the number; falls back to formatting it as international
    public static String formatNumberForSignup(String snowyNumber) {
        String number = PhoneNumberUtils.stripSeparators(snowyNumber);
        if((StringUtil.isEmptyOrNull(number)))
            return null;
        // A leading '+' or '1' is formatted as it stands, and the platform formatter decides the
        // layout.
        if (number.charAt(0) == '+')
            return PhoneNumberUtils.formatNumber(number);
        if (number.charAt(0) == '1')
            return PhoneNumberUtils.formatNumber(number);

        // Ten digits count as a local NANP number only when the default locale formats that way;
        // for example "5551234567" there is formatted directly.
        if (number.length() == 10 && PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) == PhoneNumberUtils.FORMAT_NANP)
            return PhoneNumberUtils.formatNumber(number);

        // Any other input gets a '+' prepended to the caller's original string, not the stripped
        // one, so it is formatted as an international number.
        return PhoneNumberUtils.formatNumber("+" + snowyNumber);
    }

    /*
    * Returns the number without separators if it is one of:
    * - '+' followed by digits only, more than 5 characters in total
    * - 11 digits starting with 1
    * - 10 digits, only if the locale uses NANP formatting
    * Otherwise returns null.
     */
    public static String sanitizeNumberForSignup(String number) {
        if (StringUtil.isEmptyOrNull(number))
            return null;

        final String numberNoSeparators = PhoneNumberUtils.stripSeparators(number);
        // Stripping leaves an empty string when the input held only separators, and charAt(0)
        // below would throw on it.
        if (numberNoSeparators.length() == 0)
            return null;
        // Length above 5 means at least five characters after '+': "+1555" (5 chars) is rejected
        // while "+15551" passes, and isNumeric rejects any non-digit characters the strip kept.
        if (numberNoSeparators.charAt(0) == '+' && numberNoSeparators.length() > 5 && isNumeric(numberNoSeparators.substring(1)))
            return numberNoSeparators;

        if (numberNoSeparators.charAt(0) == '1' && numberNoSeparators.length() == 11 && isNumeric(numberNoSeparators))
            return numberNoSeparators;

        if (numberNoSeparators.length() == 10 && PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) == PhoneNumberUtils.FORMAT_NANP && isNumeric(numberNoSeparators))
            return numberNoSeparators;

        return null;
    }

    /**
     * Accepts only ASCII '0' to '9', unlike Character.isDigit, which also accepts digits from
     * other scripts; an empty string returns true.
     */
    private static boolean isNumeric(String str){
        final int len = str.length();
        for (int x=0; x<len; x++) {
            final char c = str.charAt(x);
            if (c < '0' || c > '9')
                return false;
        }

        return true;
    }

    // removes separators and a leading 1 or +1, returning the 10 digit number, or null if there is none
    public static String sanitizeNumberForInvitations(String number) {
        final String numberNoSeparators = PhoneNumberUtils.stripSeparators(number);
        // Ten characters pass without a digit check; "+15551234567" (12 chars) reaches the last
        // branch and yields "5551234567".
        if (numberNoSeparators.length() == 10)
            return numberNoSeparators;

        if (numberNoSeparators.length() == 11 && numberNoSeparators.charAt(0) == '1')
            return numberNoSeparators.substring(1);

        if (numberNoSeparators.length() == 12 && numberNoSeparators.charAt(0) == '+' && numberNoSeparators.charAt(1) == '1')
            return numberNoSeparators.substring(2);

        return null;
    }

    public static String formatPhoneNumber(String number) {
        return PhoneNumberUtils.formatNumber(number);
       }

    public static boolean looksLikeStartOfTelephoneNumber(CharSequence dialableString) {
        for (int i = 0; i < dialableString.length(); i++) {
            char ch = dialableString.charAt(i);
            // Only ASCII digits, whitespace, parentheses and hyphens are allowed, so a '+' or a
            // letter returns false, while an empty sequence returns true.
            if (!PhoneNumberUtils.isISODigit(ch) && !Character.isWhitespace(ch) && ch != '(' && ch != ')' && ch != '-') {
                return false;
            }
        }
        return true;
    }
}
