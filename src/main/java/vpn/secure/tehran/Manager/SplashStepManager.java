/*
 * Keeps the splash's step bar in a static field and sets it to fixed values from 0 to 4.
 * initialize must run before any step call, since the bar is looked up there. Each step sets an
 * absolute value, so repeating one or calling steps out of order simply moves the bar to that
 * value.
 */
package vpn.secure.tehran.Manager;

import android.app.Activity;
import android.widget.ProgressBar;

import vpn.secure.tehran.R;

/**
 * Shows the splash's progress as steps 1..4 on its step progress bar.
 */
public class SplashStepManager {

    private static final int STEP_COUNT = 4;

    /**
     * Belongs to the activity passed to the latest initialize call.
     */
    private static ProgressBar prgSplashStep;

    public static void initialize(Activity activity) {
        prgSplashStep = activity.findViewById(R.id.prgSplashStep);
        prgSplashStep.setMax(STEP_COUNT);
        prgSplashStep.setProgress(0);
    }

    public static void onSplashOpened() {
        prgSplashStep.setProgress(1);
    }

    public static void onGetDataFromBackendFinished() {
        prgSplashStep.setProgress(2);
    }

    public static void onConnectedToAdServerFinished() {
        prgSplashStep.setProgress(3);
    }

    public static void onLoadingAdmobAdsFinished() {
        prgSplashStep.setProgress(4);
    }
}
