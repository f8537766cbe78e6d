/*
 * Treats null, empty and whitespace-only text as invalid.
 */
package vpn.secure.tehran.Helper;

public class Validator {

    public static boolean isValid(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
