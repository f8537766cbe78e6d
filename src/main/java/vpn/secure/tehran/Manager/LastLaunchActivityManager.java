package vpn.secure.tehran.Manager;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that came to the front last, without keeping it alive.
 */
public class LastLaunchActivityManager {

    private static WeakReference<Activity> lastLaunchedActivity;

    public static void setLastLaunchedActivity(Activity activity) {
        lastLaunchedActivity = new WeakReference<>(activity);
    }
}
