/*
 * Receives the V2Ray states VpnStateHandler forwards: connected, connecting or disconnected.
 */
package vpn.secure.tehran.Interface;

public interface OnVpnStateChangeListener {
    void onConnected();

    void onConnecting();

    void onDisconnected();
}
