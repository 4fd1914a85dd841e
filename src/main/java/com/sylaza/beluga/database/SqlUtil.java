/*
 * Builds pieces of SQL text: a parenthesized, comma-separated list of double-quoted values for IN
 * clauses, and a parenthesized AND of expressions.
 */
package com.sylaza.beluga.database;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class SqlUtil {
    public static String formatInClause(final String... ids) {
        return formatInClause(Arrays.asList(ids));
    }

    /**
     * For example, ids a and b"c give ("a","b""c"); a null id becomes "null", and an empty
     * collection gives ().
     */
    public static String formatInClause(final Collection<String> ids){
        Iterable<String> idsWithQuotes = Iterables.transform(ids, new Function<String, String>() {
            @Override
            public String apply(@Nullable String input) {
                // Double any embedded quotes so a value cannot end the quoted literal
                return '"' + String.valueOf(input).replace("\"", "\"\"") + '"';
            }
        });
        return '(' + Joiner.on(',').join(idsWithQuotes) + ')';
    }

    public static String andExpressions(final String... expressions) {
        return andExpressions(Arrays.asList(expressions));
    }

    public static String andExpressions(final Collection<String> expressions) {
        // Null expressions are dropped, so "x=1", null, "y=2" gives (x=1 AND y=2), while all nulls
        // or no expressions give ().
        return '(' + Joiner.on(" AND ").skipNulls().join(expressions) + ')';
    }
}
