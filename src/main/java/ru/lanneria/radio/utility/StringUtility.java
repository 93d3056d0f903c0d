/*
 * Title-cases words in a string, either on whitespace or on a caller-supplied set of delimiter
 * characters.
 */
package ru.lanneria.radio.utility;

public class StringUtility {
    public static String capitalize(String string) {
        return capitalize(string, null);
    }

    /**
     * Lowercases the whole string first, then uppercases the first character after each delimiter
     * and at the start. For example, "hELLO wORLD" becomes "Hello World". An empty delimiter array
     * returns the lowercased string unchanged.
     */
    public static String capitalize(String string, char[] delimiters) {
        String str = string.toLowerCase();
        // -1 marks null delimiters, meaning split on whitespace, as distinct from an empty array.
        int delimLen = delimiters == null ? -1 : delimiters.length;
        if (str == null || str.length() == 0 || delimLen == 0) {
            return str;
        }
        int strLen = str.length();
        StringBuffer buffer = new StringBuffer(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);
            if (isDelimiter(ch, delimiters)) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * With no delimiter array, any character for which Character.isWhitespace is true counts as a
     * delimiter.
     */
    private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }
}
