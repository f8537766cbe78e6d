/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here.
 * An empty ad request, built only to be handed to InterstitialAd.load; it carries no targeting.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
