/*
 * Builds and shows the app's modal dialogs on top of a given Activity: an offline alert, share,
 * permission, server-not-found, a two-step rating prompt, a generic yes/no, a disconnect
 * confirmation, and progress dialogs for AC and DC. Most pop methods inflate one of two shared
 * layouts, neutral or danger, which use the same view ids. They fill in the texts, hide the
 * negative card where only one action applies, and route both cards to one click listener that
 * dismisses the dialog before it reports the choice through OnConfirmListener or
 * OnRetryRequestedListener. The share and rating prompts are gated by the persisted run count, and
 * the progress dialogs are returned unshown so the caller decides when to show and dismiss them.
 */
package vpn.secure.tehran.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import vpn.secure.tehran.Activity.AcActivity;
import vpn.secure.tehran.Activity.SplashActivity;
import vpn.secure.tehran.Activity.VpnActivity;
import vpn.secure.tehran.Helper.IntentHelper;
import vpn.secure.tehran.Helper.InternetChecker;
import vpn.secure.tehran.Helper.NumberConverter;
import vpn.secure.tehran.Interface.OnConfirmListener;
import vpn.secure.tehran.Interface.OnRetryRequestedListener;
import vpn.secure.tehran.Model.AdmobDetails;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.AdmobDetailsHelper;
import vpn.secure.tehran.Saver.ReviewRunIndexesHelper;
import vpn.secure.tehran.Saver.RunCountHelper;
import vpn.secure.tehran.Ui.TextStyler;

/**
 * Holds only static methods and no fields, so every call builds a fresh Dialog and no state is
 * shared between calls.
 */
public class DialogLauncher {

    /**
     * Blocks until the user chooses, because the dialog is not cancelable. Quit ends the process,
     * and Retry either calls the listener, when the network is back, or shows a brand-new copy of
     * this alert, so a user can loop here any number of times.
     */
    public static void popInternetAlertUp(final Activity activity, final OnRetryRequestedListener listener) {
        // A dialog window is never attached to an Activity that is already finishing; the method
        // finishes it and shows nothing.
        if (activity.isFinishing()) {
            activity.finish();
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_yes_or_no_neutral);

        // A transparent window background lets the layout's own card shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        TextView txtPositiveLabel = dialog.findViewById(R.id.txtPositiveLabel);
        TextView txtNegativeLabel = dialog.findViewById(R.id.txtNegativeLabel);

        CardView crdPositive = dialog.findViewById(R.id.crdPositive);
        CardView crdNegative = dialog.findViewById(R.id.crdNegative);

        txtTitle.setText(R.string.id_titl);
        txtDescription.setText(R.string.id_msg);
        txtPositiveLabel.setText(R.string.id_pstv_label);
        txtNegativeLabel.setText(R.string.id_ngtv_label);

        // Both cards share this listener, and the tapped view's id picks the branch.
        View.OnClickListener ocl = v -> {
            // Dismissing first means the recursive re-show below never stacks a second alert over
            // this one.
            dialog.dismiss();
            int id = v.getId();
            if (id == R.id.crdNegative) {
                // Exits the whole process directly, with no callback to the listener.
                System.exit(0);
            } else if (id == R.id.crdPositive) {
                // Connectivity is checked again at tap time, not when the alert was opened.
                if (InternetChecker.isNetworkConnected()) {
                    if (listener != null) {
                        listener.onRetryRequested();
                    }

                } else {
                    // still offline: ask again
                    popInternetAlertUp(activity, listener);
                }
            }
        };

        crdNegative.setOnClickListener(ocl);
        crdPositive.setOnClickListener(ocl);

        dialog.show();
    }

    //region Confirmation approved dialog implementation
    public static boolean canShowShareDialog(Activity activity) {
        // A null activity returns false instead of failing in the instanceof checks.
        if (activity == null) {
            return false;
        }

        // The threshold is 11 only for an AcActivity that is not also a VpnActivity, and 10 for
        // every other activity. For example, a run count of 22 passes on such an AcActivity (22 %
        // 11 == 0) but fails on a VpnActivity (22 % 10 == 2).
        int runCountThresh = !(activity instanceof VpnActivity) && activity instanceof AcActivity ? 11 : 10;
        // A count of 0 satisfies the modulo test, so the second check is what keeps the dialog
        // from showing before the first counted run.
        return RunCountHelper.getRunCount(activity) % runCountThresh == 0 && RunCountHelper.getRunCount(activity) > 0;
    }

    /**
     * A single-button share prompt; cancelable, so back or an outside tap closes it without
     * sharing.
     */
    public static void popShareDialogUp(final Activity activity){
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_yes_or_no_neutral);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        TextView txtPositiveLabel = dialog.findViewById(R.id.txtPositiveLabel);
        TextView txtNegativeLabel = dialog.findViewById(R.id.txtNegativeLabel);

        CardView crdPositive = dialog.findViewById(R.id.crdPositive);
        CardView crdNegative = dialog.findViewById(R.id.crdNegative);
        LinearLayout lnlFreeSpace = dialog.findViewById(R.id.lnlFreeSpace);

        // Hiding both the negative card and the spacer leaves the positive card as the only
        // action.
        crdNegative.setVisibility(View.GONE);
        lnlFreeSpace.setVisibility(View.GONE);

        txtTitle.setText(R.string.share);
        txtDescription.setText(R.string.share_dialog_msg);
        txtPositiveLabel.setText(R.string.share_box_cta);

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.crdPositive) {
                    IntentHelper.shareApplicationUrl(activity);
                }
            }
        };

        crdNegative.setOnClickListener(ocl);
        crdPositive.setOnClickListener(ocl);

        dialog.show();
    }

    /**
     * Not cancelable, so the dialog closes only through one of the two cards, and the matching
     * callback then runs if a listener was given.
     */
    public static void popPermissionGrantAlertUp(Activity activity, final OnConfirmListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_yes_or_no_neutral);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);

        CardView crdPositive = dialog.findViewById(R.id.crdPositive);
        CardView crdNegative = dialog.findViewById(R.id.crdNegative);

        TextView txtPositiveLabel = dialog.findViewById(R.id.txtPositiveLabel);
        TextView txtNegativeLabel = dialog.findViewById(R.id.txtNegativeLabel);

        txtTitle.setText(R.string.pgp_title);
        txtDescription.setText(R.string.pgp_msg);
        txtPositiveLabel.setText(R.string.pgp_allow);
        txtNegativeLabel.setText(R.string.pgp_deny);

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int id = v.getId();
                if (id == R.id.crdNegative) {
                    if (listener != null) {
                        listener.onRejectClicked();
                    }
                } else if (id == R.id.crdPositive) {
                    if (listener != null) {
                        listener.onConfirmClicked();
                    }
                }
            }
        };

        crdNegative.setOnClickListener(ocl);
        crdPositive.setOnClickListener(ocl);

        dialog.show();
    }

    /**
     * Uses the danger layout with only the positive card visible, so the only path out calls
     * onConfirmClicked.
     */
    public static void popServerNotFoundAlertUp(final Activity activity, final OnConfirmListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_yes_or_no_danger);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        TextView txtPositiveLabel = dialog.findViewById(R.id.txtPositiveLabel);
        TextView txtNegativeLabel = dialog.findViewById(R.id.txtNegativeLabel);

        CardView crdPositive = dialog.findViewById(R.id.crdPositive);
        CardView crdNegative = dialog.findViewById(R.id.crdNegative);

        LinearLayout lnlFreeSpace = dialog.findViewById(R.id.lnlFreeSpace);

        crdNegative.setVisibility(View.GONE);
        lnlFreeSpace.setVisibility(View.GONE);

        // Only a SplashActivity gets the first set of strings; any other activity gets the _ma
        // set.
        if (activity instanceof SplashActivity) {
            txtTitle.setText(R.string.server_not_found_title);
            txtDescription.setText(R.string.server_not_found_mesg);
            txtPositiveLabel.setText(R.string.close_the_application);
        } else {
            txtTitle.setText(R.string.server_not_found_title_ma);
            txtDescription.setText(R.string.server_not_found_mesg_ma);
            txtPositiveLabel.setText(R.string.close_the_application_ma);
        }

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int id = v.getId();
                if (id == R.id.crdNegative) {
                    if (listener != null) {
                        listener.onRejectClicked();
                    }
                } else if (id == R.id.crdPositive) {
                    if (listener != null) {
                        listener.onConfirmClicked();
                    }
                }
            }
        };

        crdNegative.setOnClickListener(ocl);
        crdPositive.setOnClickListener(ocl);

        dialog.show();
    }
    //endregion

    //region comment dialog implementation
    public static boolean popCommentDialogUp(final Activity activity) {
        if (canPopCommentDialog(activity)) {
            showRateDialog(activity);
            return true;
        }

        return false;
    }

    /**
     * Linear scan for an exact match between the current run count and the stored review indexes.
     * With run count 5 and indexes [3, 5, 12] it returns true; with an empty list it returns
     * false.
     */
    private static boolean canPopCommentDialog(Context context) {
        boolean found = false;
        int runCount = RunCountHelper.getRunCount(context);
        ArrayList<Integer> options = ReviewRunIndexesHelper.getReviewRunIndexes(context);
        for (int i = 0; i < options.size(); i++) {
            if (runCount == options.get(i)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Two dialogs are chained: the second opens only from the first one's positive button, and a
     * reject on either step just closes it with no further action.
     */
    private static void showRateDialog(final Activity activity) {
        DialogLauncher.popYesOrNoAlertUp(activity, activity.getString(R.string.cdf_title), activity.getString(R.string.cdf_msg), activity.getString(R.string.cdf_positive_lbl), activity.getString(R.string.cdf_negative_lbl), new OnConfirmListener() {
            @Override
            public void onConfirmClicked() {
                DialogLauncher.popYesOrNoAlertUp(activity, activity.getString(R.string.cdf_title), activity.getString(R.string.cds_msg), activity.getString(R.string.cds_positive_lbl), activity.getString(R.string.cds_negative_lbl), new OnConfirmListener() {
                    @Override
                    public void onConfirmClicked() {
                        // The package name picks this app's store listing in both the market URI
                        // and the web fallback below.
                        final String appPackName = activity.getPackageName();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackName));
                            // Pinning the intent to the Play Store package makes startActivity
                            // throw ActivityNotFoundException when that app is missing, which is
                            // what triggers the fallback.
                            intent.setPackage("com.android.vending");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e2) {
                            // no Play Store app: open the store page in a browser
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackName)));
                        }
                    }

                    @Override
                    public void onRejectClicked() {
                    }
                });
            }

            @Override
            public void onRejectClicked() {
            }
        });

    }
    //endregion

    //region yes or no dialog implementation
    public static void popYesOrNoAlertUp(Activity activity, String title, String desc, String pLabel, String nLabel, final OnConfirmListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so exactly one of the two callbacks runs when the dialog closes.
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_yes_or_no_neutral);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);

        CardView crdPositive = dialog.findViewById(R.id.crdPositive);
        CardView crdNegative = dialog.findViewById(R.id.crdNegative);

        TextView txtPositiveLabel = dialog.findViewById(R.id.txtPositiveLabel);
        TextView txtNegativeLabel = dialog.findViewById(R.id.txtNegativeLabel);

        txtTitle.setText(title);
        txtDescription.setText(desc);
        txtPositiveLabel.setText(pLabel);
        txtNegativeLabel.setText(nLabel);

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int id = v.getId();
                if (id == R.id.crdNegative) {
                    if (listener != null) {
                        listener.onRejectClicked();
                    }
                } else if (id == R.id.crdPositive) {
                    if (listener != null) {
                        listener.onConfirmClicked();
                    }
                }
            }
        };

        crdNegative.setOnClickListener(ocl);
        crdPositive.setOnClickListener(ocl);

        dialog.show();
    }
    //endregion

    //region AC dialog implementation
    public static Dialog getACProgressDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_progress_ac);

        TextView txtItem3 = dialog.findViewById(R.id.txtItem3);

        // Reads the saved timeout settings each time the dialog is built.
        AdmobDetails admobDetails = AdmobDetailsHelper.getAdmobDetails(activity);
        String item3Lbl = activity.getString(R.string.ac_prg_item3);
        // The shown value is the timeout plus 5, in Persian digits. For example, a timeout of 20
        // seconds displays as 25.
        String item3Val = NumberConverter.convertToPersianNumber(activity, String.valueOf(admobDetails.getSpTimeoutInSeconds() + 5));
        // Every "*" in the label is replaced by that value, and the result goes to TextStyler
        // together with an English and a Persian phrase built from the same value.
        txtItem3.setText(TextStyler.styleTextView(item3Lbl.replace("*", item3Val), new String[]{"up to " + item3Val + " seconds", "حداکثر " + item3Val + " ثانیه"}));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Returns an unshown, non-cancelable dialog with no text changes; the caller controls when it
     * is shown and dismissed.
     */
    public static Dialog getACFinishedProgressDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_progress_ac_finished);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    /**
     * Cancelable, so back or an outside tap closes it without calling either onConfirmClicked or
     * onRejectClicked.
     */
    public static void popConfirmDisconnectAlertUp(Activity activity, final OnConfirmListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_yes_or_no_danger);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        TextView txtPositiveLabel = dialog.findViewById(R.id.txtPositiveLabel);
        TextView txtNegativeLabel = dialog.findViewById(R.id.txtNegativeLabel);

        CardView crdPositive = dialog.findViewById(R.id.crdPositive);
        CardView crdNegative = dialog.findViewById(R.id.crdNegative);

        txtTitle.setText(R.string.disconnect);
        txtDescription.setText(R.string.connection_close_confirm);
        txtPositiveLabel.setText(R.string.yes);
        txtNegativeLabel.setText(R.string.no);

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int id = v.getId();
                if (id == R.id.crdNegative) {
                    if (listener != null) {
                        listener.onRejectClicked();
                    }
                } else if (id == R.id.crdPositive) {
                    if (listener != null) {
                        listener.onConfirmClicked();
                    }
                }
            }
        };

        crdNegative.setOnClickListener(ocl);
        crdPositive.setOnClickListener(ocl);

        dialog.show();
    }
    //endregion

    //region DC dialog implementation
    public static Dialog getDCProgressDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_progress_dc);

        TextView txtItem3 = dialog.findViewById(R.id.txtItem3);

        AdmobDetails admobDetails = AdmobDetailsHelper.getAdmobDetails(activity);
        String item3Lbl = activity.getString(R.string.ac_prg_item3);
        String item3Val = NumberConverter.convertToPersianNumber(activity, String.valueOf(admobDetails.getSpTimeoutInSeconds()));
        txtItem3.setText(TextStyler.styleTextView(item3Lbl.replace("*", item3Val), new String[]{"up to " + item3Val + " seconds", "حداکثر " + item3Val + " ثانیه"}));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }
    //endregion
}
