package vpn.secure.tehran.Helper;

/**
 * Remembers whether the tunnel is currently on the ad server.
 */
public class AdServerConnectionHelper {
    private static boolean isConnectedToAdServer;

    public static boolean isConnectedToAdServer() {
        return isConnectedToAdServer;
    }

    public static void onConnectedToAdServer() {
        isConnectedToAdServer = true;
    }

    public static void onDisconnectedToAdServer() {
        isConnectedToAdServer = false;
    }
}
