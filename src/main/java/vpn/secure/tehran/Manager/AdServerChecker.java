package vpn.secure.tehran.Manager;

import android.content.Context;
import android.net.VpnService;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Saver.TrafficSettingsHelper;

public class AdServerChecker {

    /**
     * Foreign ad load is enabled and the VPN permission is already granted.
     */
    public static boolean areThePrerequisitesAvailable(Context context) {
        return TrafficSettingsHelper.getIsForeignAdLoadEnable(context) && VpnService.prepare(context) == null;
    }

    /**
     * A running connection may be stopped for the ad server only when there is a last server to
     * return to afterwards.
     */
    public static boolean canStopForAdServer(Context context) {
        return areThePrerequisitesAvailable(context)
                && V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED
                && TrafficSettingsHelper.getIsDisconnectOnSplashAllowed(context)
                && MainApplication.connectionRequest != null;
    }
}
