package vpn.secure.tehran.Helper;

import android.content.Context;

public class NumberConverter {

    /** Writes the digits of text in Persian when the UI language is Persian. */
    public static String convertToPersianNumber(Context context, String text) {
        if (!"fa".equals(LocaleHelper.getLocale(context))) {
            return text;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                chars[i] = (char) ('\u06F0' + chars[i] - '0');
            }
        }
        return new String(chars);
    }
}
