/*
 * Saves and reads two millisecond limits from the backend as ints in the private
 * "BackgroundTimeoutHelper" preferences. One limit covers the app in the background and the other
 * covers the app in the background while an ad is up. Each getter returns 0 until its save method
 * has run.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How long (milliseconds) the app, or the app while an ad is up, may stay in the background.
 */
public class BackgroundTimeoutHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("BackgroundTimeoutHelper", Context.MODE_PRIVATE);
    }

    public static void saveAppInBackgroundTimeout(Context context, int timeout) {
        prefs(context).edit().putInt("appInBackgroundTimeout", timeout).apply();
    }

    public static int getAppInBackgroundTimeout(Context context) {
        // 0 when nothing was saved, which is indistinguishable from a saved timeout of 0.
        return prefs(context).getInt("appInBackgroundTimeout", 0);
    }

    public static void saveAdInBackgroundTimeout(Context context, int timeout) {
        prefs(context).edit().putInt("adInBackgroundTimeout", timeout).apply();
    }

    public static int getAdInBackgroundTimeout(Context context) {
        return prefs(context).getInt("adInBackgroundTimeout", 0);
    }
}
