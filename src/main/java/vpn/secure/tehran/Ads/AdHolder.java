/*
 * Wraps the Google Mobile Ads interstitial API for one placement. Each load() stamps its request
 * with a new loadId. Whichever of the load callbacks or the timeout runs first bumps loadId, so
 * the others see a stale id and return. A loaded ad stays in ad until it is shown or invalidated.
 * setActivity must come before load, which needs its activity and unitId.
 */
package vpn.secure.tehran.Ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Saver.AdmobDetailsHelper;

/**
 * Loads, caches and shows one interstitial placement; AdhAc, AdhAd, AdhBc and AdhSp each keep
 * one. A load ends in exactly one of onAdLoaded, onAdFailedToLoad or onTimeout; a later result
 * of the same load is dropped.
 */
class AdHolder {

    private Activity activity;
    private String unitId;
    private AdmobLoaderListener loaderListener;
    private OnAdClosedListener closedListener;
    private InterstitialAd ad;
    /**
     * Load counter; a callback acts only while the id it captured still equals this value.
     */
    private int loadId;

    private final FullScreenContentCallback contentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            // An interstitial is shown once only.
            ad = null;
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // The listener is cleared before it is called, so a later dismiss cannot reach a
            // listener from an earlier show and falls back to the loader listener.
            OnAdClosedListener listener = closedListener;
            closedListener = null;
            if (listener != null) {
                listener.onAdClosed();
            } else if (loaderListener != null) {
                loaderListener.onAdClosed();
            }
        }
    };

    void setActivity(Activity activity, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
    }

    void setListeners(AdmobLoaderListener loaderListener, OnAdClosedListener closedListener) {
        this.loaderListener = loaderListener;
        this.closedListener = closedListener;
    }

    void load() {
        // Example: with loadId at 4, this load gets id 5. If onAdLoaded arrives first it raises
        // loadId to 6, and the timer later finds 5 != 6 and does nothing.
        final int id = ++loadId;
        if (loaderListener != null) {
            loaderListener.onLoadStart();
        }
        InterstitialAd.load(activity, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                if (id != loadId) {
                    return;
                }
                loadId++;
                ad = interstitialAd;
                interstitialAd.setFullScreenContentCallback(contentCallback);
                if (loaderListener != null) {
                    loaderListener.onAdLoaded(interstitialAd);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (id != loadId) {
                    return;
                }
                loadId++;
                if (loaderListener != null) {
                    loaderListener.onAdFailedToLoad();
                }
            }
        });
        // A timeout of zero or below sets no timer, so the load waits only for the SDK's own
        // result.
        int timeoutInSeconds = AdmobDetailsHelper.getAdmobDetails(activity).getSpTimeoutInSeconds();
        if (timeoutInSeconds > 0) {
            // The seconds are multiplied by 1000L so the delay in milliseconds is computed as a
            // long.
            MainApplication.doWithDelay(new Runnable() {
                @Override
                public void run() {
                    if (id != loadId) {
                        return;
                    }
                    loadId++;
                    if (loaderListener != null) {
                        loaderListener.onTimeout();
                    }
                }
            }, timeoutInSeconds * 1000L);
        }
    }

    boolean isAdReadyToShow() {
        return ad != null;
    }

    void show(Activity activity, OnAdClosedListener listener) {
        if (ad == null) {
            // With no cached ad, the listener gets onAdFailedToShow at once and nothing is shown.
            listener.onAdFailedToShow();
            return;
        }
        closedListener = listener;
        ad.show(activity);
    }

    void invalidateCache() {
        // Only the cached ad is dropped; a load still in flight can store a new ad when it
        // finishes.
        ad = null;
    }
}
