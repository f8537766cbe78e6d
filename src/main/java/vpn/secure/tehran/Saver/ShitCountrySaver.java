/*
 * Keeps a backend list of country codes as Gson JSON in the private "ShitCountrySaver"
 * preferences, together with two facts about the user: a stored country code and a flag set by
 * onShitCountryDetected. isShitCountry decodes the list again on each call and scans it. The class
 * has no method that resets the flag, so once set it reads true on later calls.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Country codes the backend flags, and whether (and where) the user was found in one of them.
 */
public class ShitCountrySaver {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ShitCountrySaver", Context.MODE_PRIVATE);
    }

    public static void saveShitCountries(Context context, ArrayList<String> countryCodes) {
        prefs(context).edit().putString("shitCountries", new Gson().toJson(countryCodes)).apply();
    }

    public static boolean isShitCountry(Context context, String countryCode) {
        // Decodes the list on each call, so a newly saved list takes effect at once.
        ArrayList<String> countryCodes = new Gson().fromJson(prefs(context).getString("shitCountries", null),
                new TypeToken<ArrayList<String>>() {}.getType());
        if (countryCodes != null) {
            for (String code : countryCodes) {
                // The match ignores case, so a saved "de" matches "DE". A null countryCode never
                // matches, because equalsIgnoreCase returns false for null. With no saved list the
                // method returns false.
                if (code.equalsIgnoreCase(countryCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setRealUserCountryCode(Context context, String countryCode) {
        prefs(context).edit().putString("realUserCountryCode", countryCode).apply();
    }

    /** Empty until a flagged country was detected (Volley rejects null parameters). */
    public static String getRealUserCountryCode(Context context) {
        // Returns "" when no code was saved, so a caller always gets a non-null String.
        return prefs(context).getString("realUserCountryCode", "");
    }

    public static void onShitCountryDetected(Context context) {
        // Only ever writes true, and no method here writes false back.
        prefs(context).edit().putBoolean("isInShitCountry", true).apply();
    }

    public static boolean isCurrentUserInShitCountry(Context context) {
        return prefs(context).getBoolean("isInShitCountry", false);
    }
}
