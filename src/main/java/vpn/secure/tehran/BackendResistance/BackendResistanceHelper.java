/*
 * Stores one BackendResistance as Gson JSON in a private preferences file and reads it back on
 * each call. Readers never get null: a missing entry gives an empty BackendResistance and missing
 * URLs give an empty list. So shouldFetchBackendResistanceData is false until a saved object holds
 * at least one URL.
 */
package vpn.secure.tehran.BackendResistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

import vpn.secure.tehran.Model.BackendResistance;

/**
 * Keeps the last BackendResistance (backend address and the URLs to refresh it from) as JSON.
 */
public class BackendResistanceHelper {

    private static final String KEY_BACKEND_RESISTANCE = "backendResistance";

    public static boolean shouldFetchBackendResistanceData(Context context) {
        return !getResistanceUrls(context).isEmpty();
    }

    public static ArrayList<String> getResistanceUrls(Context context) {
        ArrayList<String> urls = getBackendResistance(context).getResistanceUrls();
        return urls == null ? new ArrayList<String>() : urls;
    }

    public static void setBackendResistances(Context context, BackendResistance backendResistance) {
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new value, so a getBackendResistance call right after it sees the change.
        getPreferences(context).edit().putString(KEY_BACKEND_RESISTANCE, new Gson().toJson(backendResistance)).apply();
    }

    public static BackendResistance getBackendResistance(Context context) {
        // The JSON is parsed again on every call, so each caller gets its own object; changes to
        // it are not stored unless setBackendResistances is called.
        BackendResistance backendResistance = new Gson().fromJson(getPreferences(context).getString(KEY_BACKEND_RESISTANCE, null), BackendResistance.class);
        return backendResistance == null ? new BackendResistance() : backendResistance;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BackendResistanceHelper", Context.MODE_PRIVATE);
    }
}
