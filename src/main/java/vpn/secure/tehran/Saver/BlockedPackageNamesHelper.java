/*
 * Holds two package-name lists as Gson JSON under the keys "bp" and "bpa" of the private
 * "BlockedPackageNamesHelper" preferences, one key per save/get pair. Both getters decode through
 * getList, so both handle a missing entry the same way.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Apps kept out of the tunnel: getBlockedPackageNames for the worker servers,
 * getBlockedPackageNamesAdServer for the ad server.
 */
public class BlockedPackageNamesHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("BlockedPackageNamesHelper", Context.MODE_PRIVATE);
    }

    public static void saveBlockedPackageNames(Context context, ArrayList<String> packageNames) {
        prefs(context).edit().putString("bp", new Gson().toJson(packageNames)).apply();
    }

    /**
     * Writes to its own key, so saving the ad-server list never touches the list for the other
     * servers.
     */
    public static void saveBlockedPackageNamesAdServer(Context context, ArrayList<String> packageNames) {
        prefs(context).edit().putString("bpa", new Gson().toJson(packageNames)).apply();
    }

    public static ArrayList<String> getBlockedPackageNames(Context context) {
        return getList(context, "bp");
    }

    public static ArrayList<String> getBlockedPackageNamesAdServer(Context context) {
        return getList(context, "bpa");
    }

    /**
     * Decodes the JSON under key with a TypeToken so Gson builds an ArrayList of String. An absent
     * key gives null from Gson, so a new empty list is returned instead and callers can iterate
     * without a null check. Each call builds a fresh list, so editing it changes nothing stored
     * until a save method writes it back.
     */
    private static ArrayList<String> getList(Context context, String key) {
        ArrayList<String> list = new Gson().fromJson(prefs(context).getString(key, null),
                new TypeToken<ArrayList<String>>() {}.getType());
        return list != null ? list : new ArrayList<String>();
    }
}
