/*
 * Shows the device's public IP, ISP and country as returned by IpApiCaller. onCreate binds the
 * views in setupUi before the lookup starts, because the lookup's callback writes into txtIp,
 * txtIsp and txtLocationName. With no connection, a dialog offers a retry that runs the whole
 * check and lookup again.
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

/**
 * Shows the IP, ISP and location that the IP lookup services report for this device.
 */
public class IpActivity extends BaseActivity {

    private TextView txtIp;
    private TextView txtIsp;
    private TextView txtLocationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip);

        // Must run before the lookup: the success callback writes into the three fields set here,
        // and they are null until then.
        setupUi();
        getNetworkDetailsFromIpApi();
    }

    private void setupUi() {
        ImageView imgBack = findViewById(R.id.imgBack);
        TextView txtIpTitle = findViewById(R.id.txtIpTitle);
        TextView txtIpAddressTitle = findViewById(R.id.txtIpAddressTitle);
        txtIp = findViewById(R.id.txtIp);
        txtIsp = findViewById(R.id.txtIsp);
        TextView txtLocationTitle = findViewById(R.id.txtLocationTitle);
        txtLocationName = findViewById(R.id.txtLocationName);

        txtIpTitle.setTypeface(FontHelper.getRegularTypeface());
        txtIpAddressTitle.setTypeface(FontHelper.getRegularTypeface());
        txtIp.setTypeface(FontHelper.getRegularTypeface());
        txtIsp.setTypeface(FontHelper.getRegularTypeface());
        txtLocationTitle.setTypeface(FontHelper.getRegularTypeface());
        txtLocationName.setTypeface(FontHelper.getRegularTypeface());

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * When offline, the dialog's retry re-enters this method, so the check repeats until a
     * connection exists. A failed lookup leaves the fields as they are.
     */
    private void getNetworkDetailsFromIpApi() {
        if (!InternetChecker.isNetworkConnected()) {
            DialogLauncher.popInternetAlertUp(this, new OnRetryRequestedListener() {
                @Override
                public void onRetryRequested() {
                    getNetworkDetailsFromIpApi();
                }
            });
            // Returning here means no lookup starts while offline; the retry callback begins again
            // at the connection check.
            return;
        }
        new IpApiCaller(this, 3000,
                new IpApiCaller.OnJobResultListener() {
                    @Override
                    public void onJobDone(final NetworkDetails networkDetails) {
                        txtIp.setText(networkDetails.getIp());
                        // Example: ISP name "A" and operator "B" give "Isp : A , B"; a null part
                        // is printed as "null" by string concatenation.
                        txtIsp.setText("Isp : " + networkDetails.getIspName() + " , " + networkDetails.getOperatorName());
                        txtLocationName.setText(networkDetails.getCountryName());
                    }

                    @Override
                    public void onJobFailed() {

                    }
                }).start();
    }
}
