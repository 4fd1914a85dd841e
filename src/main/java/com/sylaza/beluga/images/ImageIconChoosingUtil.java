package com.sylaza.beluga.images;

import com.sylaza.beluga.R;
import com.sylaza.beluga.pods.IconTileSize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class that helps choosing a default image resource based on given params
 */
public class ImageIconChoosingUtil {
    // Image resources used for default pod images
    private static final int POD_ICON_RESOURCES_MEDIUM[] = {
            R.drawable.p80_0_s1,
            R.drawable.p80_1_s1,
            R.drawable.p80_2_s1,
            R.drawable.p80_3_s1,
            R.drawable.p80_4_s1,
            R.drawable.p80_5_s1
    };

    /**
     * Medium and large arrays have the same length and order, so an id maps to the same variant
     * index at both sizes.
     */
    private static final int POD_ICON_RESOURCES_LARGE[] = {
            R.drawable.p160_0_s1,
            R.drawable.p160_1_s1,
            R.drawable.p160_2_s1,
            R.drawable.p160_3_s1,
            R.drawable.p160_4_s1,
            R.drawable.p160_5_s1
    };

    // Image resources used for default user images
    private static final int USER_ICON_RESOURCES_MEDIUM[] = {
            R.drawable.s80_0_s1, // 0
            R.drawable.s80_1_s1, // 1
            R.drawable.s80_2_s1, // 2
            R.drawable.s80_3_s1, // 3
            R.drawable.s80_4_s1, // 4
            R.drawable.s80_5_s1, // 5
    };

    /**
     * Kept the same length and order as USER_ICON_RESOURCES_MEDIUM for the same reason.
     */
    private static final int USER_ICON_RESOURCES_LARGE[] = {
            R.drawable.s160_0_s1, // 0
            R.drawable.s160_1_s1, // 1
            R.drawable.s160_2_s1, // 2
            R.drawable.s160_3_s1, // 3
            R.drawable.s160_4_s1, // 4
            R.drawable.s160_5_s1, // 5
    };

    /**
     * Get default image pic resource for Beluga Pod
     */
    public static int getDefaultMediumImageResourceForPod() {
        return POD_ICON_RESOURCES_MEDIUM[0];
    }

    /**
     * Get default image pic resource for Beluga User
     */
    public static int getDefaultMediumImageResourceForUser() {
        return USER_ICON_RESOURCES_MEDIUM[0];
    }

    /**
     * Get large default image pic resource for Beluga Pod
     */
    public static int getDefaultLargeImageResourceForPod() {
        return POD_ICON_RESOURCES_LARGE[0];
    }

    /**
     * Get large default image pic resource for Beluga User
     */
    public static int getDefaultLargeImageResourceForUser() {
        return USER_ICON_RESOURCES_LARGE[0];
    }

    /**
     * Get default resource for pod
     * @param podId Pod id
     * @param iconTileSize requested tile size
     */
    public static int getDefaultImageResourceForPod(String podId, IconTileSize iconTileSize) {
        // Only LARGE and MEDIUM are supported. Any other value, including null, throws.
        if (iconTileSize == IconTileSize.LARGE) {
            return getDefaultLargeImageResourceForPod(podId);
        } else if (iconTileSize == IconTileSize.MEDIUM) {
            return getDefaultMediumImageResourceForPod(podId);
        } else {
            throw new IllegalArgumentException("Unknown pod size: " + iconTileSize);
        }
    }

    /**
     * Get medium default image pic resource for Beluga Pod
     */
    public static int getDefaultMediumImageResourceForPod(String podId) {
        // A null id gets the first entry, the same result as the no-argument getter.
        return (podId == null) ? getDefaultMediumImageResourceForPod() :
                getDefaultImageResource(podId, POD_ICON_RESOURCES_MEDIUM);
    }

    /**
     * Get medium default image pic resource for Beluga User
     */
    public static int getDefaultMediumImageResourceForUser(String userId) {
        return (userId == null) ? getDefaultMediumImageResourceForUser() :
                getDefaultImageResource(userId, USER_ICON_RESOURCES_MEDIUM);
    }

    /**
     * Get large default image pic resource for Beluga Pod
     */
    public static int getDefaultLargeImageResourceForPod(String podId) {
        return (podId == null) ? getDefaultLargeImageResourceForPod() :
                getDefaultImageResource(podId, POD_ICON_RESOURCES_LARGE);
    }

    /**
     * Get default image pic resource for Beluga User
     * @param userId User id
     * @param iconTileSize requested tile size
     */
    public static int getDefaultImageResourceForUser(String userId, IconTileSize iconTileSize) {
        if (iconTileSize == IconTileSize.LARGE) {
            return getDefaultLargeImageResourceForUser(userId);
        } else if (iconTileSize == IconTileSize.MEDIUM) {
            return getDefaultMediumImageResourceForUser(userId);
        } else {
            // Null or unsupported sizes throw here as well.
            throw new IllegalArgumentException("Unknown pod size: " + iconTileSize);
        }
    }

    /**
     * Get large default image pic resource for Beluga User
     */
    public static int getDefaultLargeImageResourceForUser(String userId) {
        return (userId == null) ? getDefaultLargeImageResourceForUser() :
                getDefaultImageResource(userId, USER_ICON_RESOURCES_LARGE);
    }

    /**
     * Deterministic: the same key always picks the same image, and the array must be non-empty.
     * The first SHA-1 byte (-128..127) modulo 6 lies in -5..5, and abs maps it to 0..5. For
     * example, a first byte of -7 gives -7 % 6 = -1, which is index 1, and a first byte of 20
     * gives index 2. If hashing throws, index 0 is used.
     */
    private static int getDefaultImageResource(String imageKey, int defaultImageArray[]) {
        try {
            byte[] hashedKey = makeSHA1Hash(imageKey);
            int imageIndex = Math.abs(hashedKey[0] % defaultImageArray.length);
            return defaultImageArray[imageIndex];
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }

        return defaultImageArray[0];
    }

    private static byte[] makeSHA1Hash(String input)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Hashing the UTF-8 bytes means the choice does not depend on the platform's default
        // charset.
        byte[] buffer = input.getBytes("utf-8");
        md.update(buffer, 0, buffer.length);
        byte[] hash = md.digest();
        return hash;
    }
}
