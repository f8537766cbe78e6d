package vpn.secure.tehran.Helper;

import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Saver.BackgroundTimeoutHelper;

public class AdsStateManager {

    public static void onBeforeShowingAd() {
        AppStateManager.resetLongestBackgroundStretch();
    }

    /**
     * False when, since onBeforeShowingAd, the app stayed in the background longer than the saved
     * ad-in-background timeout; the caller then restarts the app instead of going on.
     */
    public static boolean onAfterShowingAd() {
        return AppStateManager.getLongestBackgroundStretch() <= BackgroundTimeoutHelper.getAdInBackgroundTimeout(MainApplication.context);
    }
}
