package com.sylaza.beluga.common;

/**
 * Computes edit distances between strings.
 */
public class EditDistanceUtil {

    /**
     * Returns the number of single-character insertions, deletions and substitutions needed to
     * turn s1 into s2.
     */
    public static int getLevenshteinDistance(String s1, String s2) {
        int n = s1.length();
        int m = s2.length();

        int[] previous = new int[m + 1];
        int[] current = new int[m + 1];
        for (int j = 0; j <= m; j++) {
            previous[j] = j;
        }

        for (int i = 1; i <= n; i++) {
            current[0] = i;
            char c1 = s1.charAt(i - 1);
            for (int j = 1; j <= m; j++) {
                int cost = c1 == s2.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1),
                        previous[j - 1] + cost);
            }
            int[] tmp = previous;
            previous = current;
            current = tmp;
        }

        return previous[m];
    }
}
