/*
 * Keeps backend ad settings in the private "AdmobDetailsHelper" preferences: one details object, a
 * list of them and an int threshold, with objects stored as Gson JSON. Of these, only the single
 * details object is read back here. Each canShowAdsOn check loads it afresh and passes one of its
 * four unit-id getters to Validator.isValid, so a placement's check looks only at its own id.
 */
package vpn.secure.tehran.Saver;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

import vpn.secure.tehran.Helper.Validator;
import vpn.secure.tehran.Model.AdmobDetails;

/**
 * Ad unit ids from the backend. A placement may show ads only when its unit id is valid.
 */
public class AdmobDetailsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("AdmobDetailsHelper", Context.MODE_PRIVATE);
    }

    public static void saveAdmobDetails(Context context, AdmobDetails admobDetails) {
        prefs(context).edit().putString("admobDetails", new Gson().toJson(admobDetails)).apply();
    }

    public static void saveAdmobDetailsList(Context context, ArrayList<AdmobDetails> admobDetailsList) {
        prefs(context).edit().putString("admobDetailsList", new Gson().toJson(admobDetailsList)).apply();
    }

    public static void saveAdmobThreshold(Context context, int admobThreshold) {
        prefs(context).edit().putInt("admobThreshold", admobThreshold).apply();
    }

    public static AdmobDetails getAdmobDetails(Context context) {
        AdmobDetails admobDetails = new Gson().fromJson(prefs(context).getString("admobDetails", null), AdmobDetails.class);
        // With no saved entry, the stored string is null and Gson returns null for it, so a new
        // empty AdmobDetails is returned. The placement checks then test its empty getters instead
        // of failing with a NullPointerException.
        return admobDetails != null ? admobDetails : new AdmobDetails();
    }

    /**
     * Reads and parses the preferences on every call, so a newer saveAdmobDetails shows up in the
     * very next check.
     */
    public static boolean canShowAdsOnSplash(Context context) {
        return Validator.isValid(getAdmobDetails(context).getSP());
    }

    public static boolean canShowAdsOnBeforeConnect(Context context) {
        return Validator.isValid(getAdmobDetails(context).getBC());
    }

    public static boolean canShowAdsOnAfterConnect(Context context) {
        return Validator.isValid(getAdmobDetails(context).getAC());
    }

    public static boolean canShowAdsOnAfterDisconnect(Context context) {
        return Validator.isValid(getAdmobDetails(context).getAD());
    }
}
