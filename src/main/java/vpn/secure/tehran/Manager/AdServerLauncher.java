package vpn.secure.tehran.Manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Interface.OnJobFinishedListener;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.BlockedPackageNamesHelper;
import vpn.secure.tehran.Saver.TrafficSettingsHelper;

/**
 * Moves the tunnel from the chosen (worker) server to the ad server and back. While it is active,
 * the screens ignore V2Ray's state broadcasts.
 */
public class AdServerLauncher {

    private static ArrayList<ConnectionRequest> adServerConnectionRequests = new ArrayList<>();
    private static ConnectionRequest chosenServer;
    private static boolean isActive;

    /**
     * The splash hands over the ad-server list it got from the backend.
     */
    public static void setAdServerConnectionRequests(ArrayList<ConnectionRequest> connectionRequests) {
        adServerConnectionRequests = connectionRequests;
    }

    public static void setChosenServer(ConnectionRequest connectionRequest) {
        chosenServer = connectionRequest;
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * Connects to the first ad server when foreign ad load is enabled; the listener is called once
     * V2Ray is connected or the ad-server timeout runs out. Otherwise it is called at once.
     */
    public static void connectToAdServer(final OnJobFinishedListener listener) {
        Context context = MainApplication.context;
        if (!TrafficSettingsHelper.getIsForeignAdLoadEnable(context)
                || adServerConnectionRequests == null || adServerConnectionRequests.isEmpty()) {
            listener.onJobFinished();
            return;
        }
        isActive = true;
        moveTunnel(adServerConnectionRequests.get(0), BlockedPackageNamesHelper.getBlockedPackageNamesAdServer(context), new Runnable() {
            @Override
            public void run() {
                listener.onJobFinished();
            }
        });
    }

    /**
     * Moves the tunnel back to the chosen server, then stops being active.
     */
    public static void connectToWorker(final OnJobFinishedListener listener) {
        if (chosenServer == null) {
            isActive = false;
            listener.onJobFinished();
            return;
        }
        moveTunnel(chosenServer, BlockedPackageNamesHelper.getBlockedPackageNames(MainApplication.context), new Runnable() {
            @Override
            public void run() {
                isActive = false;
                listener.onJobFinished();
            }
        });
    }

    /**
     * Stops the tunnel, starts it on the request's config 400 ms later (not right on top of the
     * stop), and runs onDone once V2Ray reports CONNECTED or the ad-server timeout runs out.
     */
    private static void moveTunnel(final ConnectionRequest connectionRequest, final ArrayList<String> blockedApps, final Runnable onDone) {
        final Context context = MainApplication.context;
        V2rayController.StopV2ray(context);
        MainApplication.doWithDelay(new Runnable() {
            @Override
            public void run() {
                ConnectedWaiter waiter = new ConnectedWaiter(onDone);
                IntentFilter filter = new IntentFilter("V2RAY_SERVICE_STATICS_INTENT");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(waiter, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(waiter, filter);
                }
                int timeout = TrafficSettingsHelper.getAdServerTimeout(context);
                if (timeout > 0) {
                    MainApplication.doWithDelay(waiter, timeout);
                }
                V2rayController.StartV2ray(context, context.getString(R.string.app_name),
                        connectionRequest.getServer().getOvpnFileBody(), blockedApps);
            }
        }, 400);
    }

    /**
     * Runs onDone once: on the first CONNECTED broadcast or when run as the timeout.
     */
    private static class ConnectedWaiter extends BroadcastReceiver implements Runnable {

        private final Runnable onDone;
        private boolean isDone;

        ConnectedWaiter(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getSerializableExtra("CONNECTION_STATE_EXTRA") == V2rayConstants.CONNECTION_STATES.CONNECTED) {
                run();
            }
        }

        @Override
        public void run() {
            if (isDone) {
                return;
            }
            isDone = true;
            MainApplication.context.unregisterReceiver(this);
            onDone.run();
        }
    }
}
