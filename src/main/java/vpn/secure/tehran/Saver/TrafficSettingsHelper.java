/*
 * Stores backend settings for the ad server and for the traffic check as ints and booleans in the
 * private "TrafficSettingsHelper" preferences, one key per setting and one save/get pair per key.
 * The splash screen's traffic check has its own enable flag, timeout and try count under keys
 * ending in "Splash", kept apart from the general ones. Every int getter returns 0 and every
 * boolean getter returns false until its save method has run.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Traffic check and ad-server settings from the backend (timeouts in milliseconds).
 */
public class TrafficSettingsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("TrafficSettingsHelper", Context.MODE_PRIVATE);
    }

    public static void saveAdServerConnectTryCount(Context context, int value) {
        prefs(context).edit().putInt("adServerConnectTryCount", value).apply();
    }

    public static int getAdServerConnectTryCount(Context context) {
        // 0 when never saved, so a count read before the backend settings arrive reads as zero
        // tries.
        return prefs(context).getInt("adServerConnectTryCount", 0);
    }

    public static void saveAdServerTimeout(Context context, int value) {
        prefs(context).edit().putInt("adServerTimeout", value).apply();
    }

    public static int getAdServerTimeout(Context context) {
        // The timeout is in milliseconds, as the class comment states, and 0 when unset.
        return prefs(context).getInt("adServerTimeout", 0);
    }

    public static void saveIsDisconnectOnSplashAllowed(Context context, boolean value) {
        prefs(context).edit().putBoolean("isDisconnectOnSplashAllowed", value).apply();
    }

    public static boolean getIsDisconnectOnSplashAllowed(Context context) {
        // Defaults to false, so disconnecting on the splash screen stays off until the backend
        // allows it.
        return prefs(context).getBoolean("isDisconnectOnSplashAllowed", false);
    }

    public static void saveIsTrafficCheckEnable(Context context, boolean value) {
        prefs(context).edit().putBoolean("isTrafficCheckEnable", value).apply();
    }

    public static boolean getIsTrafficCheckEnable(Context context) {
        // This flag covers the general traffic check only; the splash screen reads
        // getIsTrafficCheckEnableSplash instead.
        return prefs(context).getBoolean("isTrafficCheckEnable", false);
    }

    public static void saveTrafficCheckTimeout(Context context, int value) {
        prefs(context).edit().putInt("trafficCheckTimeout", value).apply();
    }

    public static int getTrafficCheckTimeout(Context context) {
        return prefs(context).getInt("trafficCheckTimeout", 0);
    }

    public static void saveTrafficCheckTryCount(Context context, int value) {
        prefs(context).edit().putInt("trafficCheckTryCount", value).apply();
    }

    public static int getTrafficCheckTryCount(Context context) {
        return prefs(context).getInt("trafficCheckTryCount", 0);
    }

    public static void saveIsForeignAdLoadEnable(Context context, boolean value) {
        prefs(context).edit().putBoolean("isForeignAdLoadEnable", value).apply();
    }

    public static boolean getIsForeignAdLoadEnable(Context context) {
        // Defaults to false when never saved.
        return prefs(context).getBoolean("isForeignAdLoadEnable", false);
    }

    public static void saveIsTrafficCheckEnableSplash(Context context, boolean value) {
        prefs(context).edit().putBoolean("isTrafficCheckEnableSplash", value).apply();
    }

    public static boolean getIsTrafficCheckEnableSplash(Context context) {
        // A separate key from isTrafficCheckEnable, so the splash and general checks can be
        // switched independently.
        return prefs(context).getBoolean("isTrafficCheckEnableSplash", false);
    }

    public static void saveTrafficCheckTimeoutSplash(Context context, int value) {
        prefs(context).edit().putInt("trafficCheckTimeoutSplash", value).apply();
    }

    public static int getTrafficCheckTimeoutSplash(Context context) {
        return prefs(context).getInt("trafficCheckTimeoutSplash", 0);
    }

    public static void saveTrafficCheckTryCountSplash(Context context, int value) {
        prefs(context).edit().putInt("trafficCheckTryCountSplash", value).apply();
    }

    public static int getTrafficCheckTryCountSplash(Context context) {
        // 0 when unset, like the general try count, even if the general count holds a value.
        return prefs(context).getInt("trafficCheckTryCountSplash", 0);
    }
}
