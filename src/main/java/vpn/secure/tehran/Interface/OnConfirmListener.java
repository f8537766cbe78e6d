/*
 * Callback reporting whether the user confirmed or rejected a prompt.
 */
package vpn.secure.tehran.Interface;

public interface OnConfirmListener {
    void onConfirmClicked();

    void onRejectClicked();
}
