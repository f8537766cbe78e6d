/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here.
 * The callback InterstitialAd.show reports to: shown, then dismissed. No real ad is displayed.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
