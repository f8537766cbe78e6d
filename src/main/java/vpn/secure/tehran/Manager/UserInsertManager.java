/*
 * Builds a new UserInsertRequest on each call, filled with device, package, locale, country and
 * SIM values that are all read at that moment. The locale fields come from LocaleHelper, the
 * country from ShitCountrySaver and the operator name from SimCardHelper, which, like the
 * installer line here, turns a missing value into an empty string.
 */
package vpn.secure.tehran.Manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import vpn.secure.tehran.Helper.LocaleHelper;
import vpn.secure.tehran.Helper.SimCardHelper;
import vpn.secure.tehran.Model.UserInsertRequest;
import vpn.secure.tehran.Saver.ShitCountrySaver;

/**
 * Collects the device values the backend reports carry.
 */
public class UserInsertManager {

    public static UserInsertRequest getUserInsertRequest(Context context) {
        UserInsertRequest userInsertRequest = new UserInsertRequest();
        userInsertRequest.setAndroidId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        userInsertRequest.setCellphoneBrand(Build.BRAND);
        userInsertRequest.setCellphoneModel(Build.MODEL);
        // null when the app wasn't installed by a store, which the backend's form can't carry
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        userInsertRequest.setInstallationSource(installer == null ? "" : installer);
        userInsertRequest.setLocale(LocaleHelper.getLocale(context));
        userInsertRequest.setPackageName(context.getPackageName());
        // Reads as 0 when the version could not be looked up.
        userInsertRequest.setApplicationVersionCode(getApplicationVersionCode(context));
        userInsertRequest.setLocaleCountryCode(LocaleHelper.getCountryCode(context));
        userInsertRequest.setCountryCode(ShitCountrySaver.getRealUserCountryCode(context));
        userInsertRequest.setSimCardName(SimCardHelper.getSimCardOperatorNames(context));
        return userInsertRequest;
    }

    /**
     * The app's version code from PackageManager, or 0 when it can't be read.
     */
    public static int getApplicationVersionCode(Context context) {
        try {
            // Flags of 0 request only the basic package info, which already carries versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning 0 instead of throwing lets the request still be built.
            return 0;
        }
    }
}
