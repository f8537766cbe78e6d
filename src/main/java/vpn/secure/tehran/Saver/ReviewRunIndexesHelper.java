/*
 * Stores the list of run counts that trigger a review prompt as Gson JSON in the private
 * "ReviewRunIndexesHelper" preferences. The list is written whole and read whole.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Run counts on which the app asks for a review.
 */
public class ReviewRunIndexesHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ReviewRunIndexesHelper", Context.MODE_PRIVATE);
    }

    public static void saveReviewRunIndexes(Context context, ArrayList<Integer> reviewRunIndexes) {
        prefs(context).edit().putString("reviewRunIndexes", new Gson().toJson(reviewRunIndexes)).apply();
    }

    public static ArrayList<Integer> getReviewRunIndexes(Context context) {
        ArrayList<Integer> list = new Gson().fromJson(prefs(context).getString("reviewRunIndexes", null),
                new TypeToken<ArrayList<Integer>>() {}.getType());
        // An absent entry gives null from Gson, so an empty list is returned. With an empty list,
        // no run count matches and no review is asked.
        return list != null ? list : new ArrayList<Integer>();
    }
}
