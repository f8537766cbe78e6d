/*
 * Reports whether the app-wide context has an active network that is connected; when there is no
 * active network, getActiveNetworkInfo returns null and the answer is false.
 */
package vpn.secure.tehran.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import vpn.secure.tehran.Application.MainApplication;

public class InternetChecker {

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
