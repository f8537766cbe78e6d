package vpn.secure.tehran.Helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Counts the started activities (MainApplication registers an instance as lifecycle callbacks):
 * the app is in the background while none is started.
 */
public class AppStateManager implements Application.ActivityLifecycleCallbacks {
    private static int startedActivities;
    private static long backgroundSince = SystemClock.elapsedRealtime();
    private static long longestBackgroundStretch;

    public static boolean isInBackground() {
        return startedActivities == 0;
    }

    /** Starts a new measurement: time spent in the background before now no longer counts. */
    public static void resetLongestBackgroundStretch() {
        backgroundSince = SystemClock.elapsedRealtime();
        longestBackgroundStretch = 0;
    }

    /** The longest stretch (ms) spent in the background since the last reset, the current one included. */
    public static long getLongestBackgroundStretch() {
        if (isInBackground()) {
            return Math.max(longestBackgroundStretch, SystemClock.elapsedRealtime() - backgroundSince);
        }
        return longestBackgroundStretch;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities == 0) {
            longestBackgroundStretch = getLongestBackgroundStretch();
        }
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
