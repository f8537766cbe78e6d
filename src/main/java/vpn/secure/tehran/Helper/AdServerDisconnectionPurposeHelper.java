package vpn.secure.tehran.Helper;

/**
 * Remembers whether the ad-server tunnel was opened so that the last connection could be stopped.
 */
public class AdServerDisconnectionPurposeHelper {
    private static boolean isConnectedForDisconnecting;

    public static void onConnectedToAdServerForDisconnecting() {
        isConnectedForDisconnecting = true;
    }

    public static void onDisconnectedToAdServerForDisconnecting() {
        isConnectedForDisconnecting = false;
    }
}
