/*
 * Decides whether an email or phone identifier may use a restricted build. Identifiers with the
 * company email suffix pass at once; any other identifier passes only if its SHA-1 hash, as
 * produced by SHA1HashUtil, is in a fixed set.
 */
package com.sylaza.beluga.app;

import com.sylaza.beluga.common.SHA1HashUtil;
import com.google.inject.internal.ImmutableSet;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class BelugaSafeWhitelist {

    /**
     * Holds hashes only, and contains() is an exact string match, so each entry must be in the
     * same string form that SHA1HashUtil.makeSHA1Hash returns.
     */
    private static final ImmutableSet<String> WHITE_LIST = ImmutableSet.of(
            "aeaab30b7da88d9497f1f31d0c1d9413553fc868",
            "3cd524de9d1fce672ead63317cb66b8fbebe1c18",
            "71a5af68275b61e8ce5c149d697636892d478cf2",
            "1b1ea4365414f1b8fdebd6110c3fb566974d39a0",
            "ab03c8d75ecaf292ad76a083db7521e6678fb763",
            "d91790a9227415e60c1fc2ac7a435108b9ebef25",
            "016fc56e5bf799cb55516afbd9aed4c42dfaa5d8",
            "ede9e1afdd89ca167306f0e0bc11f14fd61f5860",
            "3e8cd9be520b99ee0a9797bae681eabfb353232c",
            "db1471d016ed0fd2c906bf35bf15e8e809e09d8c",
            "f92f033f1bc01f76cb489ec0eff9ec40c8bcfa42");

    /**
     * The suffix test is a case-sensitive endsWith, so a differently cased domain goes on to the
     * hash check. If hashing throws NoSuchAlgorithmException or UnsupportedEncodingException, the
     * empty catches fall through and the identifier is rejected.
     */
    public boolean isInWhitelist(String emailOrPhoneIdentifier) {
        try {
            // Any emails in the company domain are allowed
            if (emailOrPhoneIdentifier.endsWith("@podservice.example")) {
                return true;
            }

            // Check the SHA-1 hash of the identifier against the white list.
            String sha1 = SHA1HashUtil.makeSHA1Hash(emailOrPhoneIdentifier);
            if (WHITE_LIST.contains(sha1)) {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }

        return false;
    }

}
