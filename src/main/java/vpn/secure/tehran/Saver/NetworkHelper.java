/*
 * Saves the user's network details as one Gson JSON string in the private "NetworkHelper"
 * preferences and reads them back. Each read parses the stored string again, so every call returns
 * a separate object.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import vpn.secure.tehran.Model.NetworkDetails;

/**
 * The user's network details as the backend last reported them.
 */
public class NetworkHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("NetworkHelper", Context.MODE_PRIVATE);
    }

    public static void saveNetworkDetails(Context context, NetworkDetails networkDetails) {
        prefs(context).edit().putString("networkDetails", new Gson().toJson(networkDetails)).apply();
    }

    public static NetworkDetails getNetworkDetails(Context context) {
        NetworkDetails networkDetails = new Gson().fromJson(prefs(context).getString("networkDetails", null), NetworkDetails.class);
        // Before any save, the stored string is null and Gson returns null, so a new empty
        // NetworkDetails is returned and callers never receive null.
        return networkDetails != null ? networkDetails : new NetworkDetails();
    }
}
