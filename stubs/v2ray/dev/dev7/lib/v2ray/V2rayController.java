/*
 * Stand-in for the V2Ray core library (dev.dev7.lib.v2ray), which no package registry serves.
 * It runs the library's connection state machine and broadcasts every state change as the
 * library does ("V2RAY_SERVICE_STATICS_INTENT" with the state in "CONNECTION_STATE_EXTRA"):
 * a config that parses as a JSON object goes CONNECTING at once and CONNECTED shortly after;
 * anything else is ignored. It opens no tunnel and moves no traffic.
 */
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

public class V2rayController {

    private static final long CONNECT_DELAY_MS = 300;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static V2rayConstants.CONNECTION_STATES state = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    private static Runnable pendingConnect;

    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApps) {
        try {
            new JSONObject(config);
        } catch (Exception e) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        handler.removeCallbacks(pendingConnect);
        pendingConnect = new Runnable() {
            @Override
            public void run() {
                pendingConnect = null;
                setState(appContext, V2rayConstants.CONNECTION_STATES.CONNECTED);
            }
        };
        setState(appContext, V2rayConstants.CONNECTION_STATES.CONNECTING);
        handler.postDelayed(pendingConnect, CONNECT_DELAY_MS);
    }

    public static void StopV2ray(Context context) {
        handler.removeCallbacks(pendingConnect);
        pendingConnect = null;
        setState(context.getApplicationContext(), V2rayConstants.CONNECTION_STATES.DISCONNECTED);
    }

    public static V2rayConstants.CONNECTION_STATES getConnectionState() {
        return state;
    }

    private static void setState(Context context, V2rayConstants.CONNECTION_STATES newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        context.sendBroadcast(new Intent("V2RAY_SERVICE_STATICS_INTENT")
                .setPackage(context.getPackageName())
                .putExtra("CONNECTION_STATE_EXTRA", newState));
    }
}
