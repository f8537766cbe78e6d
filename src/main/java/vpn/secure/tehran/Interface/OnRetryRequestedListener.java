/*
 * Single-method callback for a retry request, carrying no arguments.
 */
package vpn.secure.tehran.Interface;

public interface OnRetryRequestedListener {
    void onRetryRequested();
}
