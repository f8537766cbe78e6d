/*
 * Counts how often the main screen was opened, in the private "RunCountHelper" preferences,
 * starting at 0.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How many times the main screen was opened.
 */
public class RunCountHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("RunCountHelper", Context.MODE_PRIVATE);
    }

    public static void increaseRunCount(Context context) {
        // Reads the current count and writes that value plus one, so a stored 5 becomes 6.
        prefs(context).edit().putInt("runCount", getRunCount(context) + 1).apply();
    }

    public static int getRunCount(Context context) {
        return prefs(context).getInt("runCount", 0);
    }
}
