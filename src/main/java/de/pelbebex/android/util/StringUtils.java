/*
 * Joins strings with a one-character delimiter and splits strings back into parts on that
 * delimiter.
 */
package de.pelbebex.android.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils {

    public static String getDelimitedString(final String[] array, final char delimiter) {
        final String result;
        // A null or empty array gives "".
        if (array == null || array.length == 0) {
            result = "";
        } else {
            result = getDelimitedString(Arrays.asList(array), delimiter);
        }
        return result;
    }

    public static String getDelimitedString(final Collection<String> collection,
            final char delimiter) {
        final String result;
        if (collection == null || collection.isEmpty()) {
            result = "";
        } else {
            boolean first = true;
            final StringBuilder builder = new StringBuilder();
            for (final String item : collection) {
                if (first) {
                    first = false;
                } else {
                    builder.append(delimiter);
                }
                // A null item is appended as the text "null". For example, ["a", "b"] with ','
                // gives "a,b".
                builder.append(item);
            }
            result = builder.toString();
        }
        return result;
    }

    public static String[] getStringArray(final String val, final char delimiter) {
        final String[] result;
        if (val == null) {
            result = new String[0];
        } else {
            // StringTokenizer skips empty tokens, so "a,,b" splits into ["a", "b"]. Joining ["a",
            // "", "b"] and splitting the result therefore does not give back the same three parts.
            final StringTokenizer st = new StringTokenizer(val, Character.toString(delimiter));
            result = new String[st.countTokens()];
            int index = 0;
            while (st.hasMoreElements()) {
                result[index++] = (String) st.nextElement();
            }
        }
        return result;
    }

    public static List<String> getStringList(final String val, final char delimiter) {
        // Arrays.asList gives a fixed-size list, so calling add or remove on it throws.
        return Arrays.asList(getStringArray(val, delimiter));
    }

}
