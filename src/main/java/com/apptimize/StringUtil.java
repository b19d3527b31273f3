/*
 * String helpers: join("a", null, "b") gives "ab", and quote("x") gives x wrapped in double
 * quotes.
 */
package com.apptimize;

public class StringUtil {
    // joins the non-null parts with no separator
    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for(String part : parts) {
            if(part != null) {
                builder.append(part);
            }
        }

        return builder.toString();
    }

    /**
     * A null value yields the quoted text null.
     */
    public static String quote(String value) {
        return "\"" + value + "\"";
    }
}
