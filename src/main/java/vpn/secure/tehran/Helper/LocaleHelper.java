/*
 * Reads the language and country from the resources' configuration locale rather than the JVM
 * default, so both follow what the app's resources use.
 */
package vpn.secure.tehran.Helper;

import android.content.Context;

import java.util.Locale;

public class LocaleHelper {

    public static String getCountryCode(Context context) {
        // Empty when the locale has no country part.
        return getConfigurationLocale(context).getCountry();
    }

    /** The UI language, e.g. "fa". */
    public static String getLocale(Context context) {
        return getConfigurationLocale(context).getLanguage();
    }

    private static Locale getConfigurationLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
