/*
 * Null-tolerant String array lookups: find the first index of a value, giving -1 when absent, or
 * read an element, giving an empty string for a null array, null element or out-of-range index.
 */
package util;

public class StringUtil {

    public static int getStringArrayIndex(String[] sa, String s) {
        int index = -1;
        if (sa != null && sa.length > 0) {
            for (int i = 0, len = sa.length; i < len; i++) {
                // Null matches null and other values use equals, so for {"a", null, "b"} a null
                // key gives 1 and "b" gives 2.
                if (sa[i] == null && s == null) {
                    index = i;
                    break;
                } else if (sa[i] != null && sa[i].equals(s)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public static String getStringFromArrayByIndex(String[] sas, int index) {
        String sa = "";
        if (sas != null && index >= 0 && sas.length > index) {
            if (sas[index] == null) {
                sa = "";
            } else {
                sa = sas[index];
            }
        }
        return sa;
    }

}
