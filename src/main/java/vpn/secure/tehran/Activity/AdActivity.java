/*
 * Shows the device's IP address, ISP and country with back and share controls, and records the
 * country with ShitCountrySaver when it is a flagged one. onCreate inflates the layout, binds the
 * views in setupUi and then requests the network details. Unlike AcActivity, it opens no share
 * dialog on its own and starts no backend fetch.
 */
package vpn.secure.tehran.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vpn.secure.tehran.Dialog.DialogLauncher;
import vpn.secure.tehran.Helper.FontHelper;
import vpn.secure.tehran.Helper.InternetChecker;
import vpn.secure.tehran.Interface.OnRetryRequestedListener;
import vpn.secure.tehran.Model.NetworkDetails;
import vpn.secure.tehran.Network.IpApiCaller;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.ShitCountrySaver;

public class AdActivity extends BaseActivity {

    /**
     * These are bound in setupUi and written only by the IpApiCaller success callback, so they
     * must be set before the lookup starts.
     */
    private TextView txtIp;
    private TextView txtIsp;
    private TextView txtLocationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupUi, because findViewById only finds views inside the
        // current content view.
        setContentView(R.layout.activity_ad);

        setupUi();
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

        // One listener handles both the back icon and the share text by view id. Other ids fall
        // through and do nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.imgBack:
                        finish();
                        break;
                    case R.id.txtShareCta:
                        DialogLauncher.popShareDialogUp(AdActivity.this);
                        break;
                }
            }
        };

        imgBack.setOnClickListener(onClickListener);
        txtShareCta.setOnClickListener(onClickListener);
    }

    private void getNetworkDetailsFromIpApi() {
        // Without a connection, nothing is requested. Retrying re-enters this method, which checks
        // connectivity again, and the alert can come back any number of times.
        if (!InternetChecker.isNetworkConnected()) {
            DialogLauncher.popInternetAlertUp(this, new OnRetryRequestedListener() {
                @Override
                public void onRetryRequested() {
                    getNetworkDetailsFromIpApi();
                }
            });
            return;
        }
        new IpApiCaller(this, 3000 ,
                new IpApiCaller.OnJobResultListener() {
                    @Override
                    public void onJobDone(final NetworkDetails networkDetails) {
                        // Remember the user's real country when it is one of the flagged countries
                        if(ShitCountrySaver.isShitCountry(AdActivity.this,networkDetails.getCountryCode())){
                            // The code is stored first, and onShitCountryDetected runs second. For
                            // any other country both steps are skipped and only the views change.
                            ShitCountrySaver.setRealUserCountryCode(AdActivity.this,networkDetails.getCountryCode());
                            ShitCountrySaver.onShitCountryDetected(AdActivity.this);
                        }
                        txtIp.setText(networkDetails.getIp());
                        // For example, an ISP name of A and an operator name of B give "Isp : A ,
                        // B".
                        txtIsp.setText("Isp : " + networkDetails.getIspName() + " , " + networkDetails.getOperatorName());
                        txtLocationName.setText(networkDetails.getCountryName());
                    }

                    @Override
                    public void onJobFailed() {

                    }
                }).start();
    }
}
