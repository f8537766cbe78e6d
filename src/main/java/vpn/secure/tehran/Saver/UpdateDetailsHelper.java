/*
 * Stores the update details the backend announced as Gson JSON in the private
 * "UpdateDetailsHelper" preferences. isNewUpdateAvailable compares their final version code with
 * the installed code from UserInsertManager, and isNewForceUpdateAvailable adds the force flag on
 * top of that comparison. Each check parses the stored JSON again.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import vpn.secure.tehran.Manager.UserInsertManager;
import vpn.secure.tehran.Model.UpdateDetails;

/**
 * The latest version the backend announced, compared with the installed one.
 */
public class UpdateDetailsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("UpdateDetailsHelper", Context.MODE_PRIVATE);
    }

    public static void saveUpdateDetails(Context context, UpdateDetails updateDetails) {
        prefs(context).edit().putString("updateDetails", new Gson().toJson(updateDetails)).apply();
    }

    public static UpdateDetails getUpdateDetails(Context context) {
        UpdateDetails updateDetails = new Gson().fromJson(prefs(context).getString("updateDetails", null), UpdateDetails.class);
        // Without saved details, Gson returns null, so a new empty UpdateDetails is returned and
        // the comparisons below still run.
        return updateDetails != null ? updateDetails : new UpdateDetails();
    }

    public static boolean isNewUpdateAvailable(Context context) {
        // Strictly greater: an announced 2 against an installed 1 gives true, while equal codes
        // give false.
        return getUpdateDetails(context).getFinalVersionCode() > UserInsertManager.getApplicationVersionCode(context);
    }

    public static boolean isNewForceUpdateAvailable(Context context) {
        // Both conditions are needed, so a force flag on a version that is already installed is
        // ignored.
        return isNewUpdateAvailable(context) && getUpdateDetails(context).isForce();
    }
}
