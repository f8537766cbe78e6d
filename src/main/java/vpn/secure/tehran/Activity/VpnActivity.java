/*
 * Runs one VPN connection attempt for a list of connection requests taken from the starting
 * intent, and every use of that list reads entry 0. A click on the connection button runs the
 * permission, network and update checks, may show a before-connect ad, and then calls the native
 * startV2ray. The activity passes itself to VpnStateHandler as a VpnStateScreen and forwards V2Ray
 * state broadcasts to it. After a connect, an IP lookup is polled until it matches the server's
 * IP; if every try fails, the attempt is stopped and reported, and a new request list is fetched
 * and tried. The fields isInCheckingState, shouldGetNextServer and isBcShown are shared by these
 * callbacks and decide what the next button click does.
 */
package vpn.secure.tehran.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import vpn.secure.tehran.Adapter.TrafficCheckStepAdapter;
import vpn.secure.tehran.Ads.AdhAc;
import vpn.secure.tehran.Ads.AdhAd;
import vpn.secure.tehran.Ads.AdhBc;
import vpn.secure.tehran.Ads.AdmobLoaderListener;
import vpn.secure.tehran.Ads.OnAdClosedListener;
import vpn.secure.tehran.Animation.ViewRotator;
import vpn.secure.tehran.Animation.ImageFadeHelper;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Dialog.DialogLauncher;
import vpn.secure.tehran.Dialog.UpdateDialog;
import vpn.secure.tehran.Helper.AdServerConnectionHelper;
import vpn.secure.tehran.Helper.AdServerDisconnectionPurposeHelper;
import vpn.secure.tehran.Helper.AdsStateManager;
import vpn.secure.tehran.Helper.AppStateManager;
import vpn.secure.tehran.Helper.FontHelper;
import vpn.secure.tehran.Helper.IntentHelper;
import vpn.secure.tehran.Helper.InternetChecker;
import vpn.secure.tehran.Helper.LocaleHelper;
import vpn.secure.tehran.Helper.PermissionHelper;
import vpn.secure.tehran.Interface.OnConfirmListener;
import vpn.secure.tehran.Interface.OnJobFinishedListener;
import vpn.secure.tehran.Interface.OnRetryRequestedListener;
import vpn.secure.tehran.Interface.OnVpnStateChangeListener;
import vpn.secure.tehran.Interface.VpnStateScreen;
import vpn.secure.tehran.Manager.AdServerLauncher;
import vpn.secure.tehran.Manager.UserInsertManager;
import vpn.secure.tehran.Manager.VpnStateHandler;
import vpn.secure.tehran.Model.AdmobDetails;
import vpn.secure.tehran.Model.CanNotConnectToServerReportResponse;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Model.NetworkDetails;
import vpn.secure.tehran.Model.UserInsertRequest;
import vpn.secure.tehran.Api.ApiConstants;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.AdmobDetailsHelper;
import vpn.secure.tehran.Saver.NetworkHelper;
import vpn.secure.tehran.Saver.RunCountHelper;
import vpn.secure.tehran.Saver.ShitCountrySaver;
import vpn.secure.tehran.Saver.TrafficSettingsHelper;
import vpn.secure.tehran.Saver.UpdateDetailsHelper;
import vpn.secure.tehran.Saver.UserSessionHelper;

/**
 * Implements VpnStateScreen so VpnStateHandler can drive the onDisconnected, onConnecting and
 * onConnected screen methods below, which only restyle views and start animations.
 */
public class VpnActivity extends BaseActivity implements VpnStateScreen {


    /**
     * Number of tries for the not-connected report when it fails with NoConnectionError. With 2,
     * the first failure leaves 1 and schedules one retry after (2 - 1) * 3000 = 3000 ms; a second
     * failure leaves 0 and shows the internet alert.
     */
    private static final int MAX_RETRY_REPORT_NOT_CONNECTED = 2;

    /**
     * Intent extra key that must hold a serializable ArrayList<ConnectionRequest>. If the key is
     * missing or the list is empty, onCreate shows the server-not-found dialog and stops.
     */
    public static final String ARG_CONNECTION_REQUESTS = "ACR";
    /**
     * Only index 0 is ever read. The whole list is replaced by the one returned from the
     * not-connected report.
     */
    private ArrayList<ConnectionRequest> connectionRequests;
    /**
     * Remaining traffic-check tries. It is reloaded from TrafficSettingsHelper in onCreate and in
     * checkTraffic, and each IP mismatch or request error lowers it by one; it also fixes the
     * adapter's step count.
     */
    private int maxSendAndReceiveCheckTryCount;

    private ProgressBar circleProgressbar;
    private RelativeLayout rltConnectionButton;
    private LinearLayout lnlStepContainer;

    private ImageView imgBg;
    private ImageView imgCountryFlag;
    private ImageView imgLayerZero;
    private ImageView imgLayerOne;
    private ImageView imgLayerTwo;
    private ImageView imgLayerThree;
    private ImageView imgLayerFour;
    private ImageView imgLayerButton;
    private ImageView imgShadowColor;
    private TextView txtServerLabel;
    private TextView txtServerLocation;
    private TextView txtConnectionStatus;

    /**
     * Registered in initializeVpnListeners and unregistered in onDestroy. It stays null when
     * onCreate returns early on an invalid list.
     */
    private BroadcastReceiver v2rayBroadCastReceiver;

    /**
     * While true, a button click stops V2Ray instead of connecting, and late IP-lookup callbacks
     * return without acting.
     */
    private boolean isInCheckingState = false; // traffic through the new connection is being checked
    /**
     * Set when the traffic check gives up. It makes onDisconnected show only the step display, and
     * it makes the next button click cancel the search. It is cleared when a new list arrives or
     * when the user cancels.
     */
    private boolean shouldGetNextServer = false;
    /**
     * Once set, later connection requests skip the before-connect ad branch in
     * onStartConnectionRequest and start V2Ray directly.
     */
    private boolean isBcShown = false;
    private boolean doubleBackToExitPressedOnce = false;  // for tap back button twice to exit program

    /**
     * Built in setupUi with maxSendAndReceiveCheckTryCount steps. getNetworkDetails moves it to
     * the step of the current try.
     */
    private TrafficCheckStepAdapter adapter;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. A result code of RESULT_OK counts as a granted permission.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onPermissionStateChanged(result.getResultCode() == RESULT_OK));

    /**
     * Implemented in native code. It is called only from onStartConnectionRequest, and each call
     * is followed by VpnStateHandler.onStartVpnCalled.
     */
    public native void startV2ray();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);

        // Counted before the request list is checked, so launches with an invalid list are counted
        // too. The value is later sent as runCount in the not-connected report.
        RunCountHelper.increaseRunCount(this);

        getPassedData();
        // Returning here skips view binding, the receiver and the adapter, so those fields stay
        // null. The dialog's confirm action restarts the application.
        if (!isConnectionRequestGroupValid()) {
            showConnectionRequestGroupErrorDialog();
            return;
        }

        // Read before setupUi, because setupUi builds the step adapter with this count.
        maxSendAndReceiveCheckTryCount = TrafficSettingsHelper.getTrafficCheckTryCount(this);

        // setupUi must run before initializeVpnListeners and initializeUi, because state callbacks
        // and initializeUi touch the bound views.
        manageDialogs();
        setupUi();
        initializeVpnListeners();
        initializeUi();

    }

    /**
     * Binds the views, gives them the regular typeface, wires the click handlers, shows the first
     * server's title and flag, and creates the step adapter.
     */
    private void setupUi() {
        imgBg = findViewById(R.id.imgBg);
        imgCountryFlag = findViewById(R.id.imgCountryFlag);
        lnlStepContainer = findViewById(R.id.lnlStepContainer);
        circleProgressbar = findViewById(R.id.circleProgressbar);
        imgLayerZero = findViewById(R.id.imgLayerZero);
        imgLayerOne = findViewById(R.id.imgLayerOne);
        imgLayerTwo = findViewById(R.id.imgLayerTwo);
        imgLayerThree = findViewById(R.id.imgLayerThree);
        imgLayerFour = findViewById(R.id.imgLayerFour);
        imgLayerButton = findViewById(R.id.imgLayerButton);
        imgShadowColor = findViewById(R.id.imgShadowColor);
        txtServerLabel = findViewById(R.id.txtServerLabel);
        txtServerLocation = findViewById(R.id.txtServerLocation);
        txtConnectionStatus = findViewById(R.id.txtConnectionStatus);
        rltConnectionButton = findViewById(R.id.rltConnectionButton);

        txtServerLabel.setTypeface(FontHelper.getRegularTypeface());
        txtServerLocation.setTypeface(FontHelper.getRegularTypeface());
        txtConnectionStatus.setTypeface(FontHelper.getRegularTypeface());

        // One listener serves all five buttons and picks the action by view id.
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.imgFaq) {
                    IntentHelper.goToFaqActivity(VpnActivity.this);
                } else if (v.getId() == R.id.imgShare) {
                    DialogLauncher.popShareDialogUp(VpnActivity.this);
                } else if (v.getId() == R.id.imgIp) {
                    IntentHelper.goToMyIpActivity(VpnActivity.this);
                } else if (v.getId() == R.id.imgPrivacyPolicy) {
                    IntentHelper.openPrivacyPolicyUrl(VpnActivity.this);
                } else if (v.getId() == R.id.rltConnectionButton) {
                    onConnectionButtonClicked();
                }
            }
        };

        ImageView imgFaq = findViewById(R.id.imgFaq);
        ImageView imgShare = findViewById(R.id.imgShare);
        ImageView imgIp = findViewById(R.id.imgIp);
        ImageView imgPrivacyPolicy = findViewById(R.id.imgPrivacyPolicy);

        imgFaq.setOnClickListener(buttonClickListener);
        imgShare.setOnClickListener(buttonClickListener);
        imgIp.setOnClickListener(buttonClickListener);
        imgPrivacyPolicy.setOnClickListener(buttonClickListener);
        rltConnectionButton.setOnClickListener(buttonClickListener);


        // Shows the first request's server. reportNotConnectedEventAndGetNewServer sets these two
        // views again when a new list arrives.
        txtServerLocation.setText(connectionRequests.get(0).getServer().getTitle());
        imgCountryFlag.setImageResource(connectionRequests.get(0).getServer().getFlag());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Horizontal step strip, starting at step 0.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter((adapter = new TrafficCheckStepAdapter(this, maxSendAndReceiveCheckTryCount, 0)));
        adapter.setCurrentStep(0);
    }

    /**
     * Screen callback for the disconnected state. While a new server is being fetched
     * (shouldGetNextServer), it only resets the step display and returns, so the rest of the
     * screen keeps its previous look.
     */
    public void onDisconnected(boolean shouldInitUi) {
        if (shouldGetNextServer) {
            onGettingNewServer();
            return;
        }
        // Idle look: layer zero hidden and idle images on every layer.
        imgBg.setBackgroundResource(R.drawable.az_bg_disconnected);
        imgBg.setAnimation(null);
        imgLayerZero.setVisibility(View.INVISIBLE);
        imgLayerOne.setImageResource(R.drawable.az_idle_one);
        imgLayerTwo.setImageResource(R.drawable.az_idle_two);
        imgLayerThree.setImageResource(R.drawable.az_idle_three);
        imgLayerFour.setImageResource(R.drawable.az_idle_four);
        imgLayerButton.setImageResource(R.drawable.az_idle_button);
        imgShadowColor.setImageResource(R.drawable.az_idle_color);


        // stop any animation if existing...
        imgLayerZero.setAnimation(null);
        imgLayerOne.setAnimation(null);
        imgLayerTwo.setAnimation(null);
        imgLayerThree.setAnimation(null);
        imgLayerFour.setAnimation(null);

        // Idle rotations take 25000 to 29000 ms per turn with alternating directions. The
        // connecting state uses 5000 to 9000 ms, so the layers spin visibly faster while
        // connecting.
        ViewRotator.rotateView(imgLayerOne, 28000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerTwo, 25000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);
        ViewRotator.rotateView(imgLayerThree, 27000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerFour, 29000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);

        if (shouldGetNextServer) {

            txtConnectionStatus.setText(getString(R.string.status_finding_new_server));
            txtConnectionStatus.setTextColor(Color.parseColor("#99ffffff"));

            circleProgressbar.setVisibility(View.VISIBLE);
        } else {
            txtConnectionStatus.setText(getString(R.string.status_disconnected));
            txtConnectionStatus.setTextColor(Color.parseColor("#9900d2ff"));

            circleProgressbar.setVisibility(View.GONE);
        }
        // The step strip is hidden when idle. It is shown only while connecting or while a new
        // server is being fetched.
        lnlStepContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Screen callback for the connecting state: the background fades with a 1500 ms period and the
     * step strip is shown so traffic-check progress is visible.
     */
    public void onConnecting() {
        imgBg.setBackgroundResource(R.drawable.az_bg_connecting);
        ImageFadeHelper.fadeInOut(imgBg, 1500);

        imgLayerZero.setVisibility(View.INVISIBLE);
        imgLayerOne.setImageResource(R.drawable.az_connecting_one);
        imgLayerTwo.setImageResource(R.drawable.az_connecting_two);
        imgLayerThree.setImageResource(R.drawable.az_connecting_three);
        imgLayerFour.setImageResource(R.drawable.az_connecting_four);
        imgLayerButton.setImageResource(R.drawable.az_connecting_button);
        imgShadowColor.setImageResource(R.drawable.az_connecting_color);

        // stop any animation if existing...
        imgLayerZero.setAnimation(null);
        imgLayerOne.setAnimation(null);
        imgLayerTwo.setAnimation(null);
        imgLayerThree.setAnimation(null);
        imgLayerFour.setAnimation(null);

        // connecting effect
        ViewRotator.rotateView(imgLayerOne, 8000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerTwo, 5000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);
        ViewRotator.rotateView(imgLayerThree, 7000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerFour, 9000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);

        // set connecting status...
        txtConnectionStatus.setText(this.getString(R.string.status_connecting));
        txtConnectionStatus.setTextColor(Color.parseColor("#99ffffff"));

        lnlStepContainer.setVisibility(View.VISIBLE);
        circleProgressbar.setVisibility(View.GONE);
    }

    /**
     * Screen callback for the connected state. Clearing the background animation first stops the
     * connecting fade, and layer zero becomes visible and rotates at 30000 ms per turn alongside
     * the other four layers.
     */
    public void onConnected(boolean notifyUi) {
        imgBg.setAnimation(null);

        imgLayerZero.setVisibility(View.VISIBLE);
        imgLayerOne.setImageResource(R.drawable.az_connected_one);
        imgLayerTwo.setImageResource(R.drawable.az_connected_two);
        imgLayerThree.setImageResource(R.drawable.az_connected_three);
        imgLayerFour.setImageResource(R.drawable.az_connected_four);
        imgLayerButton.setImageResource(R.drawable.az_connected_button);
        imgShadowColor.setImageResource(R.drawable.az_connected_color);

        imgLayerZero.setAnimation(null);
        imgLayerOne.setAnimation(null);
        imgLayerTwo.setAnimation(null);
        imgLayerThree.setAnimation(null);
        imgLayerFour.setAnimation(null);


        ViewRotator.rotateView(imgLayerZero, 30000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);
        ViewRotator.rotateView(imgLayerOne, 28000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerTwo, 25000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);
        ViewRotator.rotateView(imgLayerThree, 27000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerFour, 29000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);


        // set connected status...
        txtConnectionStatus.setText(this.getString(R.string.status_connected));
        txtConnectionStatus.setTextColor(Color.parseColor("#9900d2ff"));


        lnlStepContainer.setVisibility(View.INVISIBLE);
        circleProgressbar.setVisibility(View.GONE);
    }

    /**
     * Shows the step strip from step 0 and leaves every other view as it was.
     */
    private void onGettingNewServer() {

        lnlStepContainer.setVisibility(View.VISIBLE);
        adapter.setCurrentStep(0);
    }

    /**
     * Unchecked cast of the extra. The list stays null when there are no extras or no
     * ARG_CONNECTION_REQUESTS key, and isConnectionRequestGroupValid handles that case.
     */
    private void getPassedData() {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey(ARG_CONNECTION_REQUESTS)) {
                connectionRequests = (ArrayList<ConnectionRequest>) extra.getSerializable(ARG_CONNECTION_REQUESTS);
            }
        }
    }

    /**
     * True only for a non-null list with at least one entry. It guards the get(0) calls in the
     * connect and report paths.
     */
    private boolean isConnectionRequestGroupValid() {
        return (connectionRequests != null) && (connectionRequests.size() > 0);
    }

    /**
     * Confirm restarts the application; reject has no action here.
     */
    private void showConnectionRequestGroupErrorDialog() {
        DialogLauncher.popServerNotFoundAlertUp(this, new OnConfirmListener() {
            @Override
            public void onConfirmClicked() {
                IntentHelper.restartApplication(VpnActivity.this);
            }

            @Override
            public void onRejectClicked() {
            }
        });
    }

    /**
     * At most one dialog is popped per onCreate. An available update wins; otherwise the comment
     * dialog is tried, and the share dialog is considered only when popCommentDialogUp returns
     * false.
     */
    private void manageDialogs() {
        if (UpdateDetailsHelper.isNewUpdateAvailable(this)) {
            UpdateDialog.showUpdateDialog(this);
        } else if (!showCommentDialog()) {
            showShareDialogIfNeeded();
        }
    }

    private boolean showCommentDialog() {
        return DialogLauncher.popCommentDialogUp(this);
    }

    /**
     * Pops the share dialog only when canShowShareDialog allows it, and returns whether it did.
     */
    private boolean showShareDialogIfNeeded() {
        boolean isShown = false; //if share dialog is shown
        if (DialogLauncher.canShowShareDialog(this)) {
            isShown = true;
            DialogLauncher.popShareDialogUp(this);
        }
        return isShown;
    }

    /**
     * While AdServerConnectionHelper reports an ad-server connection, the screen starts idle
     * instead of mirroring V2Ray's state. The broadcast receiver ignores updates in that case as
     * well.
     */
    private void initializeUi() {
        if (AdServerConnectionHelper.isConnectedToAdServer()) {

            onDisconnected(false);
        } else {
            // sync the ui with the current vpn state...
            VpnStateHandler.firstInit(V2rayController.getConnectionState().name());
        }
    }

    /**
     * Of the three state callbacks, only onConnected acts: it starts the traffic check, which
     * decides whether the connection counts as working.
     */
    private void initializeVpnListeners() {
        VpnStateHandler.initialize(this, new OnVpnStateChangeListener() {
            @Override
            public void onConnected() {
                checkTraffic();
            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onConnecting() {

            }
        });

        // Each broadcast is handled on the UI thread because VpnStateHandler updates drive view
        // changes. An extra that is missing or not a CONNECTION_STATES value fails the instanceof
        // test and is ignored. States are forwarded only while neither an ad-server connection nor
        // AdServerLauncher is active.
        v2rayBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(() -> {
                    Object stateExtra = intent.getSerializableExtra("CONNECTION_STATE_EXTRA");
                    if (!(stateExtra instanceof V2rayConstants.CONNECTION_STATES)) {
                        return;
                    }
                    V2rayConstants.CONNECTION_STATES state = (V2rayConstants.CONNECTION_STATES) stateExtra;
                    if (!(AdServerConnectionHelper.isConnectedToAdServer()) && !AdServerLauncher.isActive()) {
                        VpnStateHandler.updateState(state.toString());
                    }
                });
            }
        };
        // From Android 13 the registration takes an export flag, and RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(v2rayBroadCastReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(v2rayBroadCastReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }
    }

    /**
     * Order matters. A click during the traffic check cancels it, and a click during a new-server
     * search cancels the search. Only after that come the list, permission, network and
     * force-update checks, followed by connect or disconnect. Retry dialogs, a granted permission
     * and a newly fetched list all re-enter this method, so every re-entry runs the full sequence
     * again.
     */
    private void onConnectionButtonClicked() {
        if (isInCheckingState) {
            isInCheckingState = false;
            MainApplication.stopV2ray();
            return;
        }
        if (shouldGetNextServer) {
            shouldGetNextServer = false;
            VpnStateHandler.onDisconnected(true);
            return;
        }
        if (!isConnectionRequestGroupValid()) {
            showConnectionRequestGroupErrorDialog();
        } else {
            // When PermissionHelper starts a request, this click ends here.
            // onPermissionStateChanged calls back into this method when the result arrives.
            boolean isForcePermissionOperating = PermissionHelper.grantPermissionIfNeeded(this, activityResultLauncher);
            if (isForcePermissionOperating) {
                return;
            }
            // The retry action re-runs this whole method, including the checks above.
            if (!InternetChecker.isNetworkConnected()) {
                DialogLauncher.popInternetAlertUp(this, new OnRetryRequestedListener() {
                    @Override
                    public void onRetryRequested() {
                        onConnectionButtonClicked();
                    }
                });
                return;
            }

            // A forced update blocks both connecting and disconnecting.
            if (UpdateDetailsHelper.isNewForceUpdateAvailable(this)) {
                UpdateDialog.showUpdateDialog(this);
                return;

            } else {

                // With the ad server connected, the request is started with true, which stops the
                // current V2Ray session before starting a new one.
                if (AdServerConnectionHelper.isConnectedToAdServer()) {

                    /** connect request started **/

                    onStartConnectionRequest(true);
                } else {
                    // Any state other than DISCONNECTED, connecting included, leads to the
                    // disconnect confirmation instead of a new connection.
                    boolean isDisconnected = (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.DISCONNECTED);

                    if (isDisconnected) {
                        onStartConnectionRequest(false);
                    } else {
                        showDisconnectConfirmationDialog();
                    }
                }
            }
        }
    }

    /**
     * Only confirm acts; reject leaves the connection as it is.
     */
    private void showDisconnectConfirmationDialog() {
        DialogLauncher.popConfirmDisconnectAlertUp(
                this,
                new OnConfirmListener() {
                    @Override
                    public void onConfirmClicked() {
                        onDisconnectConfirmed();
                    }

                    @Override
                    public void onRejectClicked() {

                    }
                }
        );
    }

    /**
     * When the check is enabled, it enters the checking state, reloads the try count and makes the
     * first IP lookup after 1000 ms. When it is disabled, the connection counts as successful at
     * once.
     */
    private void checkTraffic() {
        if (TrafficSettingsHelper.getIsTrafficCheckEnable(this)) {
            isInCheckingState = true;
            maxSendAndReceiveCheckTryCount = TrafficSettingsHelper.getTrafficCheckTryCount(this);

            MainApplication.doWithDelay(new Runnable() {
                @Override
                public void run() {

                    getNetworkDetails();
                }
            }, 1000);


        } else {
            onSuccessfullyConnected();
        }
    }

    /**
     * One IP-lookup try. When offline, it shows the internet alert, whose retry re-enters here
     * without using up a try. It returns if the check was cancelled.
     */
    private void getNetworkDetails() {
        if (!InternetChecker.isNetworkConnected()) {
            DialogLauncher.popInternetAlertUp(this, new OnRetryRequestedListener() {
                @Override
                public void onRetryRequested() {
                    getNetworkDetails();
                }
            });
            return;
        }
        if (!isInCheckingState) {
            return;
        }
        // This value is used both as the request timeout and as the pause before the next try
        // after a mismatch.
        int timeOutMillisecond = TrafficSettingsHelper.getTrafficCheckTimeout(this);
        int maxSendAndReceiveCheckTryCountConfigData = TrafficSettingsHelper.getTrafficCheckTryCount(this);

        // Step index = configured tries - remaining tries. With 3 configured: first try 3 - 3 =
        // step 0, after one failure 3 - 2 = step 1, after two failures step 2.
        adapter.setCurrentStep(maxSendAndReceiveCheckTryCountConfigData - maxSendAndReceiveCheckTryCount);

        String url = ApiConstants.GET_IP_DETAILS();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isInCheckingState) return;

                // A body that is not JSON, or has no "ip" string, counts as a mismatch.
                String ip = null;
                try {
                    ip = new Gson()
                            .fromJson(response, JsonObject.class)
                            .get("ip")
                            .getAsString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Exact string comparison against the first request's server IP; a null ip never
                // matches.
                boolean isTheIpAddressEqualsServerIpAddress = ip != null && ip.equals(connectionRequests.get(0).getServer().getIp());

                if (isTheIpAddressEqualsServerIpAddress) {

                    onSuccessfullyConnected();

                } else {
                    // With 3 tries: the first and second mismatches schedule another lookup after
                    // the timeout, and the third drops the count to 0 and gives up. The number of
                    // lookups equals the configured try count.
                    maxSendAndReceiveCheckTryCount--;
                    if (maxSendAndReceiveCheckTryCount > 0) {
                        MainApplication.doWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                getNetworkDetails();
                            }
                        }, timeOutMillisecond);

                    } else {
                        onCannotConnectedToServer();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors share the mismatch counter but retry immediately, without the timeout
                // pause.
                error.printStackTrace();
                if (!isInCheckingState) return;

                maxSendAndReceiveCheckTryCount--;
                if (maxSendAndReceiveCheckTryCount > 0) {
                    getNetworkDetails();
                } else {
                    onCannotConnectedToServer();
                }
            }
        });
        // Zero Volley retries with a 1.0 backoff mean one attempt per request bounded by the
        // timeout. Further tries come only from this method's own counter.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutMillisecond, 0, 1.0f));
        MainApplication.getRequestQueue().add(stringRequest);
    }

    /**
     * Clearing isInCheckingState makes late lookup callbacks return. Setting shouldGetNextServer
     * makes the disconnect callback show the search state. The chosen server is cleared before
     * V2Ray is stopped.
     */
    private void onCannotConnectedToServer() {
        isInCheckingState = false;

        shouldGetNextServer = true;

        AdServerLauncher.setChosenServer(null);

        MainApplication.stopV2ray();

        // The report and new-server request start 500 ms after stopV2ray is called.
        MainApplication.doWithDelay(new Runnable() {
            @Override
            public void run() {
                // The retry budget is reset so each give-up starts with the full number of report
                // tries.
                reportNotConnectedRetryCount = MAX_RETRY_REPORT_NOT_CONNECTED;
                reportNotConnectedEventAndGetNewServer();
            }
        }, 500);


    }

    /**
     * Records the first request both on MainApplication and as the chosen server, then ends the
     * checking state. In the background it disconnects and finishes. In the foreground it runs
     * report, then ad-server connect, then ad under one progress dialog; a failed report still
     * moves on.
     */
    private void onSuccessfullyConnected() {
        MainApplication.connectionRequest = connectionRequests.get(0);
        AdServerLauncher.setChosenServer(connectionRequests.get(0));

        isInCheckingState = false;

        if (AppStateManager.isInBackground()) {

            doDisconnectAndFinish();

        } else {

            VpnStateHandler.onConnected(true);

            // Every path in showAfterConnectAd dismisses this dialog. In the load case it is
            // dismissed when the loader reports a result other than onLoadStart.
            final Dialog acProgressDialog = DialogLauncher.getACProgressDialog(this);
            acProgressDialog.show();
            reportConnectedEventToServer(new OnJobFinishedListener() {
                @Override
                public void onJobFinished() {
                    AdServerLauncher.connectToAdServer(new OnJobFinishedListener() {
                        @Override
                        public void onJobFinished() {
                            showAfterConnectAd(acProgressDialog);
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears the active request and records the disconnect reason before calling stopV2ray, then
     * tells the user why the activity closed.
     */
    private void doDisconnectAndFinish() {
        MainApplication.connectionRequest = null;
        AdServerDisconnectionPurposeHelper.onDisconnectedToAdServerForDisconnecting();

        MainApplication.stopV2ray();

        Toast.makeText(this, getString(R.string.ac_admob_leave_user_message), Toast.LENGTH_LONG).show();
        finish();
    }


    /**
     * There are three cases. With ads allowed and one ready, it is shown unless the app is in the
     * background. With ads allowed but none ready, one is loaded and shown. With ads not allowed,
     * it goes straight on. onAcAdProcessFinishedSuccessfully gets false only after an ad was
     * closed and true otherwise. When AdsStateManager.onAfterShowingAd returns false, the
     * application restarts instead.
     */
    private void showAfterConnectAd(final Dialog progressDialog) {
        if (AdmobDetailsHelper.canShowAdsOnAfterConnect(this)) {
            if (AdhAc.isAdReadyToShow()) {
                if (!AppStateManager.isInBackground()) {
                    progressDialog.dismiss();

                    AdsStateManager.onBeforeShowingAd();

                    AdhAc.setAdmobListener(null, null);
                    AdhAc.show(this, new OnAdClosedListener() {
                        @Override
                        public void onAdClosed() {
                            if (AdsStateManager.onAfterShowingAd()) {
                                onAcAdProcessFinishedSuccessfully(false);
                            } else {
                                IntentHelper.restartApplication(VpnActivity.this);
                            }
                        }

                        @Override
                        public void onAdFailedToShow() {
                            if (AdsStateManager.onAfterShowingAd()) {
                                onAcAdProcessFinishedSuccessfully(true);
                            } else {
                                IntentHelper.restartApplication(VpnActivity.this);
                            }
                        }
                    });
                } else {
                    progressDialog.dismiss();
                    doDisconnectAndFinish();
                }
            } else {

                // In this branch onAdLoaded calls InterstitialAd.show directly. After a shown ad,
                // the only way forward is this listener's onAdClosed.
                AdhAc.setActivity(this, AdmobDetailsHelper.getAdmobDetails(this).getAC(), new AdmobLoaderListener() {
                    @Override
                    public void onLoadStart() {

                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        progressDialog.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            AdsStateManager.onBeforeShowingAd();
                            interstitialAd.show(VpnActivity.this);
                        } else {
                            doDisconnectAndFinish();
                        }
                    }

                    @Override
                    public void onAdFailedToShow() {
                        progressDialog.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            onAcAdProcessFinishedSuccessfully(true);
                        } else {
                            doDisconnectAndFinish();
                        }
                    }

                    @Override
                    public void onTimeout() {
                        progressDialog.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            onAcAdProcessFinishedSuccessfully(true);
                        } else {
                            doDisconnectAndFinish();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad() {
                        progressDialog.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            onAcAdProcessFinishedSuccessfully(true);
                        } else {
                            doDisconnectAndFinish();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        if (AdsStateManager.onAfterShowingAd()) {
                            onAcAdProcessFinishedSuccessfully(false);
                        } else {
                            IntentHelper.restartApplication(VpnActivity.this);
                        }
                    }
                });
                AdhAc.load();
            }
        } else {
            progressDialog.dismiss();
            onAcAdProcessFinishedSuccessfully(true);
        }
    }

    /**
     * If AdServerLauncher is inactive, it goes straight to the connected screen. Otherwise a
     * progress dialog stays up until connectToWorker reports that its job is finished.
     */
    private void onAcAdProcessFinishedSuccessfully(final boolean shouldShowAd) {
        if (!AdServerLauncher.isActive()) {
            getToAcActivity(shouldShowAd);
            return;
        }
        final Dialog dialog = DialogLauncher.getACFinishedProgressDialog(this);
        dialog.show();
        AdServerLauncher.connectToWorker(new OnJobFinishedListener() {
            @Override
            public void onJobFinished() {
                dialog.dismiss();
                getToAcActivity(shouldShowAd);
            }
        });
    }

    private void getToAcActivity(boolean shouldShowAd) {
        IntentHelper.goToConnectedActivity(this);
    }

    /**
     * POSTs the first request's ids, hash and tag plus locale and device details as form
     * parameters. The listener runs on success and on error, so the connect flow continues either
     * way. The request has a 10 second timeout and no Volley retries.
     */
    private void reportConnectedEventToServer(final OnJobFinishedListener listener) {
        final UserInsertRequest userInsertRequest = UserInsertManager.getUserInsertRequest(this);

        final Map<String, String> map = new HashMap<>();
        map.put("userId", String.valueOf(UserSessionHelper.getUserId(VpnActivity.this)));
        map.put("serverId", String.valueOf(connectionRequests.get(0).getServer().getServerId()));
        map.put("hash", connectionRequests.get(0).getHash());
        map.put("id", String.valueOf(connectionRequests.get(0).getConnectionRequestId()));
        map.put("tag", connectionRequests.get(0).getTag());
        map.put("countryCode", userInsertRequest.getCountryCode());
        map.put("locale", LocaleHelper.getLocale(VpnActivity.this));
        map.put("localeCountryCode", LocaleHelper.getCountryCode(VpnActivity.this));
        map.put("versionCode", String.valueOf(userInsertRequest.getApplicationVersionCode()));
        map.put("simCardName", userInsertRequest.getSimCardName());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConstants.CONNECTED_TO_SERVER_REPORT(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onJobFinished();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (listener != null) {
                    listener.onJobFinished();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
        MainApplication.getRequestQueue().add(stringRequest);
    }

    /**
     * Reset at 599 and in the retry dialog at 883 before each new report sequence, and lowered
     * only on NoConnectionError.
     */
    private int reportNotConnectedRetryCount = MAX_RETRY_REPORT_NOT_CONNECTED;

    /**
     * POSTs device, network and session details about the failed first request. No retry policy is
     * set here, so Volley's default applies. A response gives new user data and a replacement
     * request list.
     */
    private void reportNotConnectedEventAndGetNewServer() {
        final NetworkDetails networkDetails = NetworkHelper.getNetworkDetails(this);
        final UserInsertRequest userInsertRequest = UserInsertManager.getUserInsertRequest(this);

        final Map<String, String> map = new HashMap<>();
        map.put("AndroidId", userInsertRequest.getAndroidId());
        map.put("CellphoneBrand", userInsertRequest.getCellphoneBrand());
        map.put("CellphoneModel", userInsertRequest.getCellphoneModel());
        map.put("InstallationSource", userInsertRequest.getInstallationSource());
        map.put("Locale", userInsertRequest.getLocale());
        map.put("PackageName", userInsertRequest.getPackageName());
        map.put("ApplicationVersionCode", "" + userInsertRequest.getApplicationVersionCode());
        map.put("IsIranian", String.valueOf(ShitCountrySaver.isCurrentUserInShitCountry(VpnActivity.this)));
        map.put("runCount", String.valueOf(RunCountHelper.getRunCount(VpnActivity.this)));
        map.put("sh", MainApplication.getNetworkCountry());
        map.put("Oprtr", networkDetails.getOperator());
        map.put("Isp", networkDetails.getIsp());
        map.put("UserId", String.valueOf(UserSessionHelper.getUserId(VpnActivity.this)));
        map.put("ConnectionRequestGroupHash", connectionRequests.get(0).getHash());
        map.put("ConnectionRequestId", String.valueOf(connectionRequests.get(0).getConnectionRequestId()));
        map.put("LocaleCountryCode", String.valueOf(userInsertRequest.getLocaleCountryCode()));
        map.put("CountryCode", String.valueOf(userInsertRequest.getCountryCode()));
        map.put("SimCardName", String.valueOf(userInsertRequest.getSimCardName()));
        map.put("Tag", connectionRequests.get(0).getTag());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConstants.CAN_NOT_CONNECT_TO_SERVER_REPORT(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CanNotConnectToServerReportResponse responseData = new Gson().fromJson(response, CanNotConnectToServerReportResponse.class);
                // An empty body has no user data and no list.
                if (responseData != null) {
                    UserSessionHelper.saveUserData(VpnActivity.this, responseData.getUserId(), responseData.getUserHash());
                }

                // A null response or a missing list leaves connectionRequests null, which leads to
                // the error dialog whose confirm restarts the application.
                connectionRequests = responseData == null ? null : responseData.getConnectionRequests() ;
                if (!isConnectionRequestGroupValid()) {
                    showConnectionRequestGroupErrorDialog();
                } else {

                    txtServerLocation.setText(connectionRequests.get(0).getServer().getTitle());
                    imgCountryFlag.setImageResource(connectionRequests.get(0).getServer().getFlag());

                    // Must be cleared before the click is re-run; otherwise
                    // onConnectionButtonClicked would treat the call as cancelling the search.
                    // With V2Ray in the DISCONNECTED state, the re-run reaches
                    // onStartConnectionRequest(false).
                    shouldGetNextServer = false;

                    onConnectionButtonClicked();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // Only NoConnectionError is retried automatically, with a delay of (MAX -
                // remaining) * 3000 ms. Other errors, or an exhausted budget, show the internet
                // alert, and its retry resets the budget.
                if (error instanceof NoConnectionError) {

                    reportNotConnectedRetryCount--;
                    if (reportNotConnectedRetryCount > 0) {
                        MainApplication.doWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                reportNotConnectedEventAndGetNewServer();
                            }
                        }, (MAX_RETRY_REPORT_NOT_CONNECTED - reportNotConnectedRetryCount) * 3000);
                        return;
                    }
                }
                DialogLauncher.popInternetAlertUp(VpnActivity.this, new OnRetryRequestedListener() {
                    @Override
                    public void onRetryRequested() {
                        reportNotConnectedRetryCount = MAX_RETRY_REPORT_NOT_CONNECTED;
                        reportNotConnectedEventAndGetNewServer();
                    }
                });


            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };

        MainApplication.getRequestQueue().add(stringRequest);
    }

    /**
     * An ad comes before disconnecting only when VpnStateHandler reports connected; otherwise, for
     * example while connecting, it disconnects directly.
     */
    private void onDisconnectConfirmed() {
        boolean isConnected = VpnStateHandler.isVpnConnected();
        if (isConnected) {// when connected, show an ad before disconnecting

            showBeforeDisconnectAd();
        } else {
            doDisconnect();
        }
    }

    private void doDisconnect() {
        // Read before stopV2ray runs, so it reflects the state at the time of the request. Only a
        // connected VPN sends the user to the disconnected screen.
        final boolean shouldUserBeBroughtToDisconnectedActivity = VpnStateHandler.isVpnConnected();

        // The request is cleared and the disconnect purpose recorded before stopV2ray, in the same
        // order as doDisconnectAndFinish.
        MainApplication.connectionRequest = null;
        AdServerDisconnectionPurposeHelper.onDisconnectedToAdServerForDisconnecting();

        MainApplication.stopV2ray();

        // The screen changes only in the foreground; in the background V2Ray still stops and this
        // activity stays.
        if (!AppStateManager.isInBackground()) {
            if (shouldUserBeBroughtToDisconnectedActivity) {
                IntentHelper.goToDisconnectedActivity(this);
            }
        }
    }

    /**
     * Same pattern as the after-connect ad, but it uses AdhAd and ends in doDisconnect. The
     * progress dialog appears on onLoadStart, and the load-failure, show-failure and timeout paths
     * disconnect whether or not the app is in the background.
     */
    private void showBeforeDisconnectAd() {
        if (AdmobDetailsHelper.canShowAdsOnAfterDisconnect(this)) {
            if (AdhAd.isAdReadyToShow()) {
                if (!AppStateManager.isInBackground()) {
                    AdsStateManager.onBeforeShowingAd();

                    AdhAd.setAdmobListener(null, null);
                    AdhAd.show(this, new OnAdClosedListener() {
                        @Override
                        public void onAdClosed() {
                            if (AdsStateManager.onAfterShowingAd()) {
                                doDisconnect();
                            } else {
                                IntentHelper.restartApplication(VpnActivity.this);
                            }
                        }

                        @Override
                        public void onAdFailedToShow() {
                            if (AdsStateManager.onAfterShowingAd()) {
                                doDisconnect();
                            } else {
                                IntentHelper.restartApplication(VpnActivity.this);
                            }
                        }
                    });
                }
            } else {
                final Dialog dialog = DialogLauncher.getDCProgressDialog(this);

                AdhAd.setActivity(this, AdmobDetailsHelper.getAdmobDetails(this).getAD(), new AdmobLoaderListener() {
                    @Override
                    public void onLoadStart() {
                        dialog.show();
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        dialog.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            AdsStateManager.onBeforeShowingAd();
                            interstitialAd.show(VpnActivity.this);
                        } else {
                            doDisconnect();
                        }
                    }

                    @Override
                    public void onAdFailedToShow() {
                        dialog.dismiss();
                        doDisconnect();
                    }

                    @Override
                    public void onTimeout() {
                        dialog.dismiss();
                        doDisconnect();
                    }

                    @Override
                    public void onAdFailedToLoad() {
                        dialog.dismiss();
                        doDisconnect();
                    }

                    @Override
                    public void onAdClosed() {
                        if (AdsStateManager.onAfterShowingAd()) {
                            doDisconnect();
                        } else {
                            IntentHelper.restartApplication(VpnActivity.this);
                        }
                    }
                });
                AdhAd.load();
            }
        } else {
            doDisconnect();
        }
    }

    /**
     * The before-connect ad is shown only when ads are allowed, one is ready and none has been
     * shown by this activity instance. Otherwise V2Ray starts at once. With an ad-server session,
     * the old session is stopped first and the restart waits 400 ms.
     */
    private void onStartConnectionRequest(boolean isConnectedToAdServer) {
        AdmobDetails admobDetails = AdmobDetailsHelper.getAdmobDetails(this);
        if (AdmobDetailsHelper.canShowAdsOnBeforeConnect(this) && AdhBc.isAdReadyToShow() && !isBcShown) {
            AdhBc.setActivity(this, admobDetails.getBC());

            AdsStateManager.onBeforeShowingAd();

            AdhBc.show(this, new OnAdClosedListener() {
                @Override
                public void onAdClosed() {
                    onBcAdClosedOrFailedToShow(isConnectedToAdServer);
                }

                @Override
                public void onAdFailedToShow() {
                    onBcAdClosedOrFailedToShow(isConnectedToAdServer);
                }
            });
            // Set right after show is called, not in a callback, so the flag is set even when the
            // ad fails to show.
            isBcShown = true;
        } else {
            if (isConnectedToAdServer) {
                MainApplication.stopV2ray();
                // The ad-server state change, startV2ray and onStartVpnCalled all run only after the
                // 400 ms delay that follows stopV2ray.
                MainApplication.doWithDelay(new Runnable() { //fire a delay to stop the ad server
                    @Override
                    public void run() {
                        AdServerConnectionHelper.onDisconnectedToAdServer();
                        startV2ray();
                        VpnStateHandler.onStartVpnCalled();
                    }
                }, 400);
            } else {
                startV2ray();
                VpnStateHandler.onStartVpnCalled();
            }
        }
    }

    /**
     * Stops the ad-server session and marks it disconnected without the 400 ms wait of the direct
     * path, and it does not start V2Ray itself. Because isBcShown is now set, the next button
     * click takes the direct branch. When onAfterShowingAd returns false, the application
     * restarts.
     */
    private void onBcAdClosedOrFailedToShow(boolean isConnectedToAdServer) {
        if (isConnectedToAdServer) {
            MainApplication.stopV2ray();
            AdServerConnectionHelper.onDisconnectedToAdServer();
        }
        if (!AdsStateManager.onAfterShowingAd()) {
            IntentHelper.restartApplication(this);
        }
    }

    /**
     * A granted permission re-runs the button handler. A denial shows a dialog: confirm asks again
     * through the same launcher, and reject ends the process with System.exit(0).
     */
    private void onPermissionStateChanged(boolean isStateGranted) {
        if (isStateGranted) {
            onConnectionButtonClicked();
        } else {
            DialogLauncher.popPermissionGrantAlertUp(this, new OnConfirmListener() {
                @Override
                public void onConfirmClicked() {
                    PermissionHelper.grantPermissionIfNeeded(VpnActivity.this, activityResultLauncher);
                }

                @Override
                public void onRejectClicked() {
                    System.exit(0);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate stopped at an invalid request list.
        if (v2rayBroadCastReceiver != null) {
            unregisterReceiver(v2rayBroadCastReceiver);
        }
    }

    /**
     * The first press only arms exit and shows a toast. A second press within 2000 ms calls
     * super.onBackPressed, and the delayed task disarms the flag after 2000 ms.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.double_back_msg, Toast.LENGTH_SHORT).show();

        MainApplication.doWithDelay(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

}
