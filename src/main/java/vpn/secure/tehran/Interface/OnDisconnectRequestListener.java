/*
 * Told by DisconnectHandler whether V2Ray was stopped or already disconnected.
 */
package vpn.secure.tehran.Interface;

public interface OnDisconnectRequestListener {
    void onDisconnectDone();

    void onNoNeedToDisconnect();
}
