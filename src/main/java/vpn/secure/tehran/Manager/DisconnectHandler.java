package vpn.secure.tehran.Manager;

import android.content.Context;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import vpn.secure.tehran.Interface.OnDisconnectRequestListener;

public class DisconnectHandler {

    /**
     * Stops V2Ray unless it is already disconnected, and tells the listener which case it was.
     */
    public static void disconnectVpnIfConnected(Context context, OnDisconnectRequestListener listener) {
        if (V2rayController.getConnectionState() != V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
            V2rayController.StopV2ray(context);
            listener.onDisconnectDone();
        } else {
            listener.onNoNeedToDisconnect();
        }
    }
}
