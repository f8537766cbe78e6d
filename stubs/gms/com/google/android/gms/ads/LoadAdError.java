/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here.
 * The error handed to InterstitialAdLoadCallback.onAdFailedToLoad; it carries no details.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
