package vpn.secure.tehran.Helper;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import androidx.activity.result.ActivityResultLauncher;

public class PermissionHelper {

    /** Asks for the VPN permission when it is missing; true when the request was launched. */
    public static boolean grantPermissionIfNeeded(Activity activity, ActivityResultLauncher<Intent> launcher) {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            launcher.launch(intent);
            return true;
        }
        return false;
    }
}
