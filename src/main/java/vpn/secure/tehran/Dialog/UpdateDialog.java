/*
 * Builds and shows an update prompt from the saved update details, with a positive card that opens
 * this app's store listing and a negative card that only closes the dialog. The force flag is read
 * once at the start and decides three things: whether back and outside taps can cancel, whether
 * the negative card and its spacer are hidden, and whether a positive tap dismisses. The store
 * page is opened by package name, trying the Play Store app first and falling back to the web
 * listing.
 */
package vpn.secure.tehran.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import vpn.secure.tehran.Helper.Validator;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.UpdateDetailsHelper;

public class UpdateDialog {

    /**
     * Shows the saved update message. A forced update can't be cancelled and has no negative
     * button, so the only way on is the store.
     */
    public static void showUpdateDialog(final Activity activity) {
        // Read once while the dialog is built, so a change to the saved flag while it is showing
        // has no effect on it.
        final boolean isForce = UpdateDetailsHelper.isNewForceUpdateAvailable(activity);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a forced update, neither the back key nor a tap outside closes the dialog.
        dialog.setCancelable(!isForce);

        dialog.setContentView(R.layout.dialog_yes_or_no_neutral);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        TextView txtPositiveLabel = dialog.findViewById(R.id.txtPositiveLabel);
        TextView txtNegativeLabel = dialog.findViewById(R.id.txtNegativeLabel);

        CardView crdPositive = dialog.findViewById(R.id.crdPositive);
        CardView crdNegative = dialog.findViewById(R.id.crdNegative);
        LinearLayout lnlFreeSpace = dialog.findViewById(R.id.lnlFreeSpace);

        // The spacer goes together with the negative card, so neither remains when only the
        // positive card is offered.
        if (isForce) {
            crdNegative.setVisibility(View.GONE);
            lnlFreeSpace.setVisibility(View.GONE);
        }

        String message = UpdateDetailsHelper.getUpdateDetails(activity).getMessage();
        txtTitle.setText(R.string.update_title);
        // A null, empty or whitespace-only saved message falls back to the built-in update_message
        // string.
        txtDescription.setText(Validator.isValid(message) ? message : activity.getString(R.string.update_message));
        txtPositiveLabel.setText(R.string.update_positive_label);
        txtNegativeLabel.setText(R.string.update_negative_label);

        // One listener serves both cards and tells them apart by view id.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.crdPositive) {
                    // A forced update keeps the dialog up, so coming back from the store still
                    // offers no way on.
                    if (!isForce) {
                        dialog.dismiss();
                    }
                    openStorePage(activity);
                } else {
                    // Only the negative card reaches this branch, and that card is hidden for
                    // forced updates.
                    dialog.dismiss();
                }
            }
        };

        crdNegative.setOnClickListener(ocl);
        crdPositive.setOnClickListener(ocl);

        dialog.show();
    }

    private static void openStorePage(Activity activity) {
        final String appPackName = activity.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackName));
            // Pinning the intent to the Play Store package makes startActivity throw
            // ActivityNotFoundException when that app is absent, rather than offering another app
            // that handles market links.
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no Play Store app: open the store page in a browser
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackName)));
        }
    }
}
