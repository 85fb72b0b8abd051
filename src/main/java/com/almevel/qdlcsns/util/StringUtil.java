/*
 * Treats null and the zero-length string alike as empty, while whitespace counts as content.
 */
package com.almevel.qdlcsns.util;

public class StringUtil {

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
