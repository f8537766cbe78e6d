/*
 * Reports the result of one show call: either the ad was dismissed or it could not be shown.
 */
package vpn.secure.tehran.Ads;

public interface OnAdClosedListener {
    void onAdClosed();

    void onAdFailedToShow();
}
