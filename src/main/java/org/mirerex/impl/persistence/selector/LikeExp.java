/*
 * Converts a LIKE pattern to a Java regex: % becomes .*, _ becomes ., and each run of other text
 * is quoted literally.
 */
package org.mirerex.impl.persistence.selector;

import java.util.regex.Pattern;

/**
 * SQL LIKE patterns for the in-memory matching of entities
 */
class LikeExp {

    /**
     * There is no escape character, so a backslash stays literal. For example, "a%b_" becomes
     * "(?s)\Qa\E.*\Qb\E.".
     */
    static String toRegex(String likePattern) {
        // like '%' also matches line terminators
        StringBuilder regex = new StringBuilder("(?s)");
        int start = 0;
        for (int i = 0; i < likePattern.length(); i++) {
            char c = likePattern.charAt(i);
            if (c == '%' || c == '_') {
                // Skips the empty run between adjacent wildcards.
                if (i > start)
                    regex.append(Pattern.quote(likePattern.substring(start, i)));
                regex.append(c == '%' ? ".*" : ".");
                start = i + 1;
            }
        }
        if (start < likePattern.length())
            regex.append(Pattern.quote(likePattern.substring(start)));
        return regex.toString();
    }
}
