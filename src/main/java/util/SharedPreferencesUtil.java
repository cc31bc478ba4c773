/*
 * Reads and writes single strings in a private preferences file that the caller names; apply makes
 * a write visible to reads at once and saves it to disk in the background.
 */
package util;

import android.content.Context;

public class SharedPreferencesUtil {

    public static String getStringValue(Context context, String file, String key, String defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void setStringValue(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
