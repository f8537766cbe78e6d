package vpn.secure.tehran.Ads;

import android.app.Activity;

/** The splash (SP, or F1 after the ad-server tunnel) interstitial. */
public class AdhSp {

    private static final AdHolder holder = new AdHolder();

    public static void setActivity(Activity activity, String unitId) {
        holder.setActivity(activity, unitId);
    }

    public static void setActivity(Activity activity, String unitId, AdmobLoaderListener listener) {
        holder.setActivity(activity, unitId);
        holder.setListeners(listener, null);
    }

    public static void setAdmobListener(AdmobLoaderListener loaderListener, OnAdClosedListener closedListener) {
        holder.setListeners(loaderListener, closedListener);
    }

    public static void load() {
        holder.load();
    }

    public static boolean isAdReadyToShow() {
        return holder.isAdReadyToShow();
    }

    public static void show(Activity activity, OnAdClosedListener listener) {
        holder.show(activity, listener);
    }

    /** Drops a cached splash ad so that the next load fetches a fresh one. */
    public static void invalidateCache() {
        holder.invalidateCache();
    }
}
