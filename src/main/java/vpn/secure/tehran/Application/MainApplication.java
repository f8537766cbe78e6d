package vpn.secure.tehran.Application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import dev.dev7.lib.v2ray.V2rayController;
import vpn.secure.tehran.Helper.AppStateManager;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.BlockedPackageNamesHelper;
import vpn.secure.tehran.Saver.NetworkHelper;

public class MainApplication extends Application {
    public static Context context;
    /** The request of the current connection: set on a good connect, cleared on disconnect. */
    public static ConnectionRequest connectionRequest;
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(new AppStateManager());
        // VpnActivity's native code
        System.loadLibrary("tehran");
    }

    /** One queue for the whole app: a Volley queue runs threads of its own until it is stopped. */
    public static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public static void doWithDelay(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    /** Starts V2Ray again on the last connection's config. */
    public static void connectToLastServer() {
        if (connectionRequest != null) {
            V2rayController.StartV2ray(context, context.getString(R.string.app_name), connectionRequest.getServer().getOvpnFileBody(), BlockedPackageNamesHelper.getBlockedPackageNames(context));
        }
    }

    public static void stopV2ray() {
        V2rayController.StopV2ray(context);
    }

    /** The value sent as "sh": the saved network details' country. */
    public static String getNetworkCountry() {
        return NetworkHelper.getNetworkDetails(context).getCountry();
    }
}
