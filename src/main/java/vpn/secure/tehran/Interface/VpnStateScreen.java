package vpn.secure.tehran.Interface;

/**
 * A screen that shows the VPN state (MainActivity, VpnActivity).
 */
public interface VpnStateScreen {
    void onConnected(boolean animate);

    void onConnecting();

    void onDisconnected(boolean animate);
}
