package vpn.secure.tehran.Ads;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Follows one load of an interstitial; onAdClosed also reports the close of the loaded ad when
 * the caller shows it itself.
 */
public interface AdmobLoaderListener {
    void onLoadStart();

    void onAdLoaded(InterstitialAd ad);

    void onAdFailedToShow();

    void onTimeout();

    void onAdFailedToLoad();

    void onAdClosed();
}
