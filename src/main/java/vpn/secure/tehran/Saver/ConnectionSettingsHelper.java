/*
 * Writes two backend connection settings, a silent-disconnect flag and a maximum connection
 * duration, into the private "ConnectionSettingsHelper" preferences. The class has only save
 * methods. The values sit under the keys "isSilenceDisconnect" and "maxConnectionDuration", and no
 * unit is stated for the duration.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Connection settings from the backend: silent disconnect and the longest connection allowed.
 */
public class ConnectionSettingsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ConnectionSettingsHelper", Context.MODE_PRIVATE);
    }

    public static void saveIsSilenceDisconnect(Context context, boolean isSilenceDisconnect) {
        prefs(context).edit().putBoolean("isSilenceDisconnect", isSilenceDisconnect).apply();
    }

    public static void saveMaxConnectionDuration(Context context, int maxConnectionDuration) {
        prefs(context).edit().putInt("maxConnectionDuration", maxConnectionDuration).apply();
    }
}
