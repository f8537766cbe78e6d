/*
 * Shows the device's current IP address, ISP and country on a screen with back and share controls.
 * onCreate inflates the layout and binds the views in setupUi. It then may open the share dialog
 * and may start a background fetch of resistance URLs. Last, it requests the network details. The
 * three TextView fields are the only state that setupUi and the result callback share, so setupUi
 * must run before the lookup starts. If the lookup fails, the fields keep whatever text the layout
 * gives them.
 */
package vpn.secure.tehran.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vpn.secure.tehran.BackendResistance.BackendResistanceCaller;
import vpn.secure.tehran.BackendResistance.BackendResistanceHelper;
import vpn.secure.tehran.BackendResistance.OnBackendResistanceCallerResultListener;
import vpn.secure.tehran.Dialog.DialogLauncher;
import vpn.secure.tehran.Helper.FontHelper;
import vpn.secure.tehran.Helper.InternetChecker;
import vpn.secure.tehran.Interface.OnRetryRequestedListener;
import vpn.secure.tehran.Model.BackendResistance;
import vpn.secure.tehran.Model.NetworkDetails;
import vpn.secure.tehran.Network.IpApiCaller;
import vpn.secure.tehran.R;

public class AcActivity extends BaseActivity {

    /**
     * These are bound in setupUi and written only by the IpApiCaller success callback. They are
     * null until setupUi runs.
     */
    private TextView txtIp;
    private TextView txtIsp;
    private TextView txtLocationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupUi, because findViewById only finds views inside the
        // current content view.
        setContentView(R.layout.activity_ac);

        setupUi();
        checkShareDialog();
        callBackendResistanceIfNeeded();
        getNetworkDetailsFromIpApi();
    }

    private void setupUi() {
        ImageView imgBack = findViewById(R.id.imgBack);
        TextView txtIpAddressTitle = findViewById(R.id.txtIpAddressTitle);
        txtIp = findViewById(R.id.txtIp);
        txtIsp = findViewById(R.id.txtIsp);
        TextView txtLocationTitle = findViewById(R.id.txtLocationTitle);
        txtLocationName = findViewById(R.id.txtLocationName);
        TextView txtShareTitle = findViewById(R.id.txtShareTitle);
        TextView txtShareCta = findViewById(R.id.txtShareCta);
        TextView txtMessage = findViewById(R.id.txtMessage);

        txtIpAddressTitle.setTypeface(FontHelper.getRegularTypeface());
        txtIp.setTypeface(FontHelper.getRegularTypeface());
        txtIsp.setTypeface(FontHelper.getRegularTypeface());
        txtLocationTitle.setTypeface(FontHelper.getRegularTypeface());
        txtLocationName.setTypeface(FontHelper.getRegularTypeface());
        txtShareTitle.setTypeface(FontHelper.getRegularTypeface());
        txtShareCta.setTypeface(FontHelper.getRegularTypeface());
        txtMessage.setTypeface(FontHelper.getRegularTypeface());

        // One listener serves both clickable views and dispatches on the view id. Any other id
        // matches no case and does nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.imgBack:
                        finish();
                        break;
                    case R.id.txtShareCta:
                        DialogLauncher.popShareDialogUp(AcActivity.this);
                        break;
                }
            }
        };

        imgBack.setOnClickListener(onClickListener);
        txtShareCta.setOnClickListener(onClickListener);
    }

    private void getNetworkDetailsFromIpApi() {
        // When offline, no request is made. The alert's retry callback calls this method again,
        // which checks connectivity again, so the user can retry any number of times until a
        // connection is found.
        if (!InternetChecker.isNetworkConnected()) {
            DialogLauncher.popInternetAlertUp(this, new OnRetryRequestedListener() {
                @Override
                public void onRetryRequested() {
                    getNetworkDetailsFromIpApi();
                }
            });
            return;
        }
        // On success, the callback writes straight into the fields that setupUi bound.
        new IpApiCaller(this, 3000 ,
                new IpApiCaller.OnJobResultListener() {
                    @Override
                    public void onJobDone(final NetworkDetails networkDetails) {
                        txtIp.setText(networkDetails.getIp());
                        // For example, an ISP name of A and an operator name of B produce the text
                        // "Isp : A , B".
                        txtIsp.setText("Isp : " + networkDetails.getIspName() + " , " + networkDetails.getOperatorName());
                        txtLocationName.setText(networkDetails.getCountryName());
                    }

                    @Override
                    public void onJobFailed() {

                    }
                }).start();

    }

    private void checkShareDialog() {
        // DialogLauncher decides whether the dialog may appear here. The same dialog is also
        // reachable through the share button.
        if (DialogLauncher.canShowShareDialog(this))
            DialogLauncher.popShareDialogUp(this);
    }

    private void callBackendResistanceIfNeeded() {
        // The fetch runs only when the helper says data is needed. The URLs to try come from the
        // same helper, and a successful result is handed back to it through setBackendResistances.
        // On failure nothing is stored.
        if (BackendResistanceHelper.shouldFetchBackendResistanceData(this)) {
            new BackendResistanceCaller(this,
                    BackendResistanceHelper.getResistanceUrls(this),
                    10000,
                    new OnBackendResistanceCallerResultListener() {
                        @Override
                        public void onJobDone(BackendResistance backendResistance) {
                            BackendResistanceHelper.setBackendResistances(AcActivity.this, backendResistance);
                        }

                        @Override
                        public void onJobFailed() {

                        }
                    }).start();
        }
    }
}
