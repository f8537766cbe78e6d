/*
 * Stores two backend strings, the app's direct link and the ip check url, in the private
 * "AppSettingHelper" preferences, one key each. Each getter returns the empty string when its key
 * is absent, so callers always receive a String but must handle "" as not yet saved.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's direct download link (shared with friends) and the ip check / privacy page url.
 */
public class AppSettingHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("AppSettingHelper", Context.MODE_PRIVATE);
    }

    public static void saveDirectLink(Context context, String directLink) {
        prefs(context).edit().putString("directLink", directLink).apply();
    }

    public static String getDirectLink(Context context) {
        return prefs(context).getString("directLink", "");
    }

    public static void saveIpCheckUrl(Context context, String ipCheckUrl) {
        prefs(context).edit().putString("ipCheckUrl", ipCheckUrl).apply();
    }

    public static String getIpCheckUrl(Context context) {
        return prefs(context).getString("ipCheckUrl", "");
    }
}
