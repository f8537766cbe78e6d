package vpn.secure.tehran.Helper;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimCardHelper {

    public static String getSimCardOperatorNames(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // null when no SIM is known; the backend forms can't carry a null value
        String name = telephonyManager.getSimOperatorName();
        return name == null ? "" : name;
    }
}
