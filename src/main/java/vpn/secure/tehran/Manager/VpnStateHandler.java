package vpn.secure.tehran.Manager;

import vpn.secure.tehran.Interface.OnVpnStateChangeListener;
import vpn.secure.tehran.Interface.VpnStateScreen;

/**
 * Keeps the VPN state the screens show and forwards V2Ray state names (the names of
 * V2rayConstants.CONNECTION_STATES) to the current screen and listener. A null screen or listener
 * is skipped.
 */
public class VpnStateHandler {

    private static final String CONNECTED = "CONNECTED";
    private static final String CONNECTING = "CONNECTING";
    private static final String DISCONNECTED = "DISCONNECTED";

    private static VpnStateScreen screen;
    private static OnVpnStateChangeListener listener;
    private static String state = DISCONNECTED;

    public static void initialize(VpnStateScreen vpnStateScreen, OnVpnStateChangeListener onVpnStateChangeListener) {
        screen = vpnStateScreen;
        listener = onVpnStateChangeListener;
    }

    /**
     * The splash has no screen to update.
     */
    public static void initialize(OnVpnStateChangeListener onVpnStateChangeListener) {
        initialize(null, onVpnStateChangeListener);
    }

    /**
     * Shows the screen in V2Ray's current state without animation.
     */
    public static void firstInit(String stateName) {
        if (CONNECTED.equals(stateName)) {
            onConnected(false);
        } else if (CONNECTING.equals(stateName)) {
            onStartVpnCalled();
        } else {
            onDisconnected(false);
        }
    }

    /**
     * A connected tunnel reaches only the listener: the screen turns connected once the traffic
     * check calls onConnected.
     */
    public static void updateState(String stateName) {
        if (CONNECTING.equals(stateName)) {
            onStartVpnCalled();
            if (listener != null) {
                listener.onConnecting();
            }
        } else if (CONNECTED.equals(stateName)) {
            if (listener != null) {
                listener.onConnected();
            }
        } else if (DISCONNECTED.equals(stateName)) {
            onDisconnected(true);
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    public static void onStartVpnCalled() {
        state = CONNECTING;
        if (screen != null) {
            screen.onConnecting();
        }
    }

    public static void onConnected(boolean animate) {
        state = CONNECTED;
        if (screen != null) {
            screen.onConnected(animate);
        }
    }

    public static void onDisconnected(boolean animate) {
        state = DISCONNECTED;
        if (screen != null) {
            screen.onDisconnected(animate);
        }
    }

    public static boolean isVpnConnected() {
        return CONNECTED.equals(state);
    }

    public static void onVpnConnectedInSplash() {
        state = CONNECTED;
    }
}
