/*
 * Saves the backend's user id and hash together in a single edit of the private
 * "UserSessionHelper" preferences, so both are applied at once. Only the id has a getter, and it
 * returns 0 until saveUserData has run.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user id and hash the backend handed out.
 */
public class UserSessionHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("UserSessionHelper", Context.MODE_PRIVATE);
    }

    public static void saveUserData(Context context, int userId, String userHash) {
        prefs(context).edit().putInt("userId", userId).putString("userHash", userHash).apply();
    }

    public static int getUserId(Context context) {
        return prefs(context).getInt("userId", 0);
    }
}
