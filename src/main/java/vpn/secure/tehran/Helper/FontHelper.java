/*
 * Gives the system sans-serif typeface by family name, in regular and medium weights.
 */
package vpn.secure.tehran.Helper;

import android.graphics.Typeface;

public class FontHelper {

    public static Typeface getRegularTypeface() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getMediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }
}
