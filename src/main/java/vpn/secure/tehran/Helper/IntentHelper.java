/*
 * Starts the app's screens and outside actions from a given activity. Each method builds one
 * Intent and passes it to that activity's startActivity, so the new screen stacks on top of the
 * caller, except for the restart, which clears the task. The link and share actions read their
 * targets from AppSettingHelper at call time.
 */
package vpn.secure.tehran.Helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import vpn.secure.tehran.Activity.AcActivity;
import vpn.secure.tehran.Activity.AdActivity;
import vpn.secure.tehran.Activity.FaqActivity;
import vpn.secure.tehran.Activity.IpActivity;
import vpn.secure.tehran.Activity.SplashActivity;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.AppSettingHelper;

public class IntentHelper {

    public static void goToConnectedActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AcActivity.class));
    }

    public static void goToDisconnectedActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AdActivity.class));
    }

    public static void goToFaqActivity(Activity activity) {
        activity.startActivity(new Intent(activity, FaqActivity.class));
    }

    public static void goToMyIpActivity(Activity activity) {
        activity.startActivity(new Intent(activity, IpActivity.class));
    }

    public static void openPrivacyPolicyUrl(Activity activity) {
        String url = AppSettingHelper.getIpCheckUrl(activity);
        // A null or blank saved URL means nothing is started.
        if (Validator.isValid(url)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /** Starts the splash anew in a fresh task, closing every open screen. */
    public static void restartApplication(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; together they drop the existing
        // activities before the splash starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static void shareApplicationUrl(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, AppSettingHelper.getDirectLink(activity));
        // The chooser asks the user to pick the sharing app each time; the shared text is the
        // saved direct link.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
