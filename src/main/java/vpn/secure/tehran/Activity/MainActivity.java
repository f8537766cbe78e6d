/*
 * Runs the main VPN screen: it receives a list of connection requests in the launching intent,
 * starts a V2Ray tunnel to the first entry's server, and redraws a layered, rotating connect
 * button as the tunnel's state changes. Tunnel state arrives by broadcast and goes to
 * VpnStateHandler. This screen implements VpnStateScreen and registers an onConnected listener
 * there that starts an optional check: it fetches the public IP through the tunnel, compares it
 * with the server's IP and retries a configured number of times. A failed check stops the tunnel,
 * reports the failure, and replaces the request list with the one in the server's reply before
 * connecting again. Interstitial ads can appear before connecting, after connecting and before
 * disconnecting; three boolean flags decide what each press of the single connection button does.
 */
package vpn.secure.tehran.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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

import vpn.secure.tehran.Adapter.TrafficCheckStepAdapter;
import vpn.secure.tehran.Ads.AdhAc;
import vpn.secure.tehran.Ads.AdhAd;
import vpn.secure.tehran.Ads.AdhBc;
import vpn.secure.tehran.Ads.AdmobLoaderListener;
import vpn.secure.tehran.Ads.OnAdClosedListener;
import vpn.secure.tehran.Animation.ImageFadeHelper;
import vpn.secure.tehran.Animation.ViewRotator;
import vpn.secure.tehran.Api.ApiConstants;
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
import vpn.secure.tehran.Helper.Validator;
import vpn.secure.tehran.Interface.OnConfirmListener;
import vpn.secure.tehran.Interface.OnRetryRequestedListener;
import vpn.secure.tehran.Interface.OnVpnStateChangeListener;
import vpn.secure.tehran.Interface.VpnStateScreen;
import vpn.secure.tehran.Manager.UserInsertManager;
import vpn.secure.tehran.Manager.VpnStateHandler;
import vpn.secure.tehran.Model.AdmobDetails;
import vpn.secure.tehran.Model.CanNotConnectToServerReportResponse;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Model.NetworkDetails;
import vpn.secure.tehran.Model.UserInsertRequest;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.AdmobDetailsHelper;
import vpn.secure.tehran.Saver.AppSettingHelper;
import vpn.secure.tehran.Saver.BlockedPackageNamesHelper;
import vpn.secure.tehran.Saver.NetworkHelper;
import vpn.secure.tehran.Saver.RunCountHelper;
import vpn.secure.tehran.Saver.ShitCountrySaver;
import vpn.secure.tehran.Saver.TrafficSettingsHelper;
import vpn.secure.tehran.Saver.UpdateDetailsHelper;
import vpn.secure.tehran.Saver.UserSessionHelper;

/**
 * Passed to VpnStateHandler as the screen it drives. The fields hold the request list, the
 * looked-up views, the remaining-attempt counter and three flags that select the button's
 * behaviour.
 */
public class MainActivity extends BaseActivity implements VpnStateScreen {
    /**
     * Intent-extra key for the serialized ArrayList of ConnectionRequest that getPassedData reads
     * in onCreate.
     */
    public static final String ARG_CONNECTION_REQUESTS = "ACR";
    /**
     * Only index 0 is ever used: its server is started, checked against the returned IP and
     * reported. The whole list is replaced by the reply to the can-not-connect report.
     */
    private ArrayList<ConnectionRequest> connectionRequests;
    /**
     * Created in initializeVpnListeners and unregistered in onDestroy. It stays null when onCreate
     * returns early on an invalid request list.
     */
    private BroadcastReceiver v2rayBroadCastReceiver;

    private LinearLayout lnlStepContainer;
    private ProgressBar circleProgressbar;
    private TrafficCheckStepAdapter adapter;

    /**
     * Stacked images that make up the connect button. Each state method swaps their drawables,
     * clears their animations and starts new rotations; layer zero is visible only in the
     * connected state.
     */
    private ImageView imgLayerZero, imgLayerOne, imgLayerTwo, imgLayerThree, imgLayerFour, imgLayerButton, imgShadowColor, imgCountryFlag, imgBg;
    private TextView txtServerLabel, txtServerLocation, txtConnectionStatus;
    private RelativeLayout rltConnectionButton;

    /**
     * Remaining traffic-check attempts. It is reset from settings by checkTraffic and reduced by
     * one per failed check, and the check gives up when it reaches zero. It also sizes the step
     * adapter in setupUi.
     */
    private int maxSendAndReceiveCheckTryCount;

    /**
     * Set once the before-connect ad has been requested, so that ad appears at most once for each
     * instance of this activity.
     */
    private boolean isBcShown = false;
    /**
     * True while the IP check is running. Pending Volley callbacks return early once it is
     * cleared, and a button press while it is true stops the tunnel instead of connecting.
     */
    private boolean isInCheckingState = false;
    /**
     * Set when the check runs out of attempts. While it is true, onDisconnected shows the
     * finding-new-server text and spinner, and a button press is passed to VpnStateHandler as a
     * disconnect instead of starting a connection.
     */
    private boolean shouldGetNextServer = false;

    // activity launcher registrar
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // RESULT_OK from the launched screen counts as granted. Any other code,
                    // including a cancel, counts as refused and leads to the permission alert.
                    onPermissionStateChanged(result.getResultCode() == Activity.RESULT_OK);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The run count is increased before the request list is validated, so a start that ends at
        // the error dialog still counts.
        setContentView(R.layout.activity_main);

        // increase run count
        RunCountHelper.increaseRunCount(this);

        // get passed data and validate
        getPassedData();
        // Returning here skips setupUi and the listeners, so views and the receiver stay unset;
        // the error dialog's confirm restarts the application.
        if (!isConnectionRequestGroupValid()) {
            showConnectionRequestGroupErrorDialog();
            return;
        }
        // Must be read before setupUi, which builds the step adapter with this count as its number
        // of steps.
        maxSendAndReceiveCheckTryCount = TrafficSettingsHelper.getTrafficCheckTryCount(this);

        manageDialogs();

        setupUi();

        // Runs after setupUi because the state callbacks touch views. initializeUi comes last so
        // the handler already holds this screen when it is seeded with the current state.
        initializeVpnListeners();
        initializeUi();
    }
    private void initializeVpnListeners(){
        // init vpn handler
        VpnStateHandler.initialize(this, new OnVpnStateChangeListener() {
            @Override
            public void onConnected() {
                // Starts the IP check, or moves straight to onSuccessfullyConnected when the check
                // is disabled in settings.
                checkTraffic();

            }

            @Override
            public void onConnecting() {
            }

            @Override
            public void onDisconnected() {
            }
        });

        // init broadcast receiver
        v2rayBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state is read from the extra's string form, for example "CONNECTED", the
                // same text that is forwarded below.
                switch (intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA").toString()) {
                    case "CONNECTED": {
                        break;
                    }
                    case "CONNECTING": {
                        break;
                    }
                    case "DISCONNECTED": {
                        break;
                    }
                }

                // While the tunnel belongs to the ad server, its state changes are not forwarded,
                // so the screen does not show that tunnel as the user's connection.
                if (!AdServerConnectionHelper.isConnectedToAdServer()){
                    VpnStateHandler.updateState(intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA").toString());
                }
            }
        };
        // Action string on which the V2Ray service broadcasts its state.
        registerReceiver(v2rayBroadCastReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
    }
    private void initializeUi(){
        // With the ad-server tunnel up, the screen is drawn as disconnected. Otherwise the handler
        // is seeded with V2Ray's current state name, such as "DISCONNECTED".
        if (AdServerConnectionHelper.isConnectedToAdServer()){
            onDisconnected(false);
        }else {
            VpnStateHandler.firstInit(V2rayController.getConnectionState().name());
        }
    }
    private void manageDialogs(){
        // The optional update dialog is checked first; a forced update is also checked on every
        // connect press.
        if (UpdateDetailsHelper.isNewUpdateAvailable(this)){
            UpdateDialog.showUpdateDialog(this);
        }else {
            // At most one dialog is shown per start. Update wins, and the share dialog is
            // considered only when DialogLauncher.popCommentDialogUp returns false.
            if (!DialogLauncher.popCommentDialogUp(this)){
                if (DialogLauncher.canShowShareDialog(this)){
                    DialogLauncher.popShareDialogUp(this);
                }
            }
        }
    }
    /**
     * Leaves connectionRequests untouched when the intent has no extras or no entry under
     * ARG_CONNECTION_REQUESTS; isConnectionRequestGroupValid then rejects the null list.
     */
    private void getPassedData(){
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey(ARG_CONNECTION_REQUESTS)) {
            connectionRequests = (ArrayList<ConnectionRequest>) args.getSerializable(ARG_CONNECTION_REQUESTS);
        }
    }
    private void setupUi(){
        // init vars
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

        // set font
        txtServerLabel.setTypeface(FontHelper.getRegularTypeface());
        txtServerLocation.setTypeface(FontHelper.getRegularTypeface());
        txtConnectionStatus.setTypeface(FontHelper.getRegularTypeface());

        // click listener
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves all five clickable views and branches on the clicked view's
                // id.
                switch (view.getId()){
                    case R.id.rltConnectionButton: {
                        onConnectionButtonClicked();
                        break;
                    }
                    case R.id.imgFaq:{
                        startActivity(new Intent(MainActivity.this, FaqActivity.class));
                        break;
                    }
                    case R.id.imgShare:{
                        startActivity(new Intent(MainActivity.this , ShareActivity.class));
                        break;
                    }
                    case R.id.imgIp:{
                        startActivity(new Intent(MainActivity.this , IpActivity.class));
                        break;
                    }
                    case R.id.imgPrivacyPolicy:{
                        String url = AppSettingHelper.getIpCheckUrl(MainActivity.this);
                        // Only a URL that passes Validator is opened; otherwise the click does
                        // nothing.
                        if (Validator.isValid(url)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        break;
                    }
                }
            }
        };
        ImageView imgFaq =  findViewById(R.id.imgFaq);
        ImageView imgShare =  findViewById(R.id.imgShare);
        ImageView imgIp =  findViewById(R.id.imgIp);
        ImageView imgPrivacyPolicy = findViewById(R.id.imgPrivacyPolicy);
        imgFaq.setOnClickListener(onClickListener);
        imgShare.setOnClickListener(onClickListener);
        imgIp.setOnClickListener(onClickListener);
        imgPrivacyPolicy.setOnClickListener(onClickListener);
        rltConnectionButton.setOnClickListener(onClickListener);

        // set country
        txtServerLocation.setText(connectionRequests.get(0).getServer().getTitle());
        // The flag comes from the first request's server as a drawable resource id, matching the
        // title set above.
        imgCountryFlag.setImageResource(connectionRequests.get(0).getServer().getFlag());

        // init traffic check step adapter
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Horizontal strip with one step per allowed attempt; getNetworkDetails moves the current
        // step as attempts are used.
        recyclerView.setAdapter(adapter = new TrafficCheckStepAdapter(this, maxSendAndReceiveCheckTryCount, 0));
        adapter.setCurrentStep(0);
    }

    /**
     * The checks run in a fixed order: stop a running check, leave the find-new-server state,
     * validate the list, permission, network, forced update, then connect or confirm a disconnect.
     * Each dialog that offers a retry re-enters this method, so every check repeats.
     */
    private void onConnectionButtonClicked(){
        // check traffic is running ? stop it!
        if (isInCheckingState){
            // The flag is cleared before stopping, so any IP-check response or error that arrives
            // later returns without using an attempt.
            isInCheckingState = false;
            V2rayController.StopV2ray(getApplicationContext());
            return;
        }

        // get next server ? find it!
        if (shouldGetNextServer){
            shouldGetNextServer = false;
            // Ends the find-new-server state without connecting; what follows is up to
            // VpnStateHandler.
            VpnStateHandler.onDisconnected(true);
            return;
        }

        // validate connection request group
        if (!isConnectionRequestGroupValid()){
            showConnectionRequestGroupErrorDialog();
            return;
        }

        // permission check
        if (PermissionHelper.grantPermissionIfNeeded(MainActivity.this, activityResultLauncher)) {
            return;
        }

        // no internet ? show alert
        if(!InternetChecker.isNetworkConnected()){
            // The retry runs the whole method again, so no check is skipped after connectivity
            // returns.
            DialogLauncher.popInternetAlertUp(MainActivity.this, new OnRetryRequestedListener() {
                @Override
                public void onRetryRequested() {
                    onConnectionButtonClicked();
                }
            });
            return;
        }

        // check force update
        if(UpdateDetailsHelper.isNewForceUpdateAvailable(MainActivity.this)){
            UpdateDialog.showUpdateDialog(MainActivity.this);
            return;
        }

        // check v2ray
        if (AdServerConnectionHelper.isConnectedToAdServer()){
            onStartConnectionRequest(true);
        }else{
            // Only a fully DISCONNECTED tunnel starts a new connection; any other state asks the
            // user to confirm a disconnect.
            if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.DISCONNECTED){
                onStartConnectionRequest(false);
            }else{
                DialogLauncher.popConfirmDisconnectAlertUp(MainActivity.this, new OnConfirmListener() {
                    @Override
                    public void onConfirmClicked() {
                        onDisconnectConfirmed();
                    }

                    @Override
                    public void onRejectClicked() {
                    }
                });
            }
        }
    }
    /**
     * Either shows the before-connect ad or starts the tunnel. When the ad is shown, its callbacks
     * do not start the tunnel; the next press finds isBcShown true and takes the else branch.
     */
    private void onStartConnectionRequest(final boolean isConnectedToAdServer){
        AdmobDetails admobDetails = AdmobDetailsHelper.getAdmobDetails(this);
        // All three conditions must hold: ads allowed before connect by the saved settings, an ad
        // loaded, and none shown yet on this screen.
        boolean canShowBcAd = AdmobDetailsHelper.canShowAdsOnBeforeConnect(this) && AdhBc.isAdReadyToShow() && !isBcShown ;
        if (canShowBcAd){
            AdhBc.setActivity(this, admobDetails.getBC());
            // Paired with AdsStateManager.onAfterShowingAd in the ad callbacks, whose result
            // decides whether the application is restarted.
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

            // Set as soon as the show is requested, not in a callback, so a quick second press
            // cannot show the ad again.
            isBcShown = true;
        }else {
            if (isConnectedToAdServer){
                // The ad-server tunnel is stopped first; 400 ms later the helper is cleared and
                // the user's tunnel started, keeping the stop and the new start apart.
                V2rayController.StopV2ray(this);
                MainApplication.doWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        AdServerConnectionHelper.onDisconnectedToAdServer();
                        // The first request's server body is the tunnel configuration; the
                        // application name and the saved blocked package names are passed along
                        // with it.
                        V2rayController.StartV2ray(getApplicationContext(), getString(R.string.app_name),connectionRequests.get(0).getServer().getOvpnFileBody(), BlockedPackageNamesHelper.getBlockedPackageNames(MainActivity.this));
                        // Lets the handler know a start was requested; the broadcasts then report
                        // the tunnel's progress.
                        VpnStateHandler.onStartVpnCalled();
                    }
                }, 400);
            }else {
                V2rayController.StartV2ray(getApplicationContext(), getString(R.string.app_name),connectionRequests.get(0).getServer().getOvpnFileBody(), BlockedPackageNamesHelper.getBlockedPackageNames(MainActivity.this));
                VpnStateHandler.onStartVpnCalled();
            }
        }
    }
    /**
     * Runs whether the ad closed or failed to show. If it was shown over the ad-server tunnel,
     * that tunnel is stopped and the helper cleared.
     */
    private void onBcAdClosedOrFailedToShow(boolean isConnectedToAdServer){
        if (isConnectedToAdServer){
            V2rayController.StopV2ray(MainActivity.this);
            AdServerConnectionHelper.onDisconnectedToAdServer();
        }

        // False from onAfterShowingAd means this screen cannot continue, so the application
        // restarts.
        boolean canHandleTheAction = AdsStateManager.onAfterShowingAd();
        if (!canHandleTheAction) {
            IntentHelper.restartApplication(MainActivity.this);
        }
    }
    /**
     * The before-disconnect ad is offered only for a connected VPN; a tunnel that is still
     * connecting is stopped at once.
     */
    private void onDisconnectConfirmed(){
        boolean isVpnConnected = VpnStateHandler.isVpnConnected();
        if (isVpnConnected){
            showBeforeDisconnectAd();
        }else{
            doDisconnect();
        }
    }
    private void doDisconnect(){
        // Read before stopping, since the state changes once the tunnel goes down; it decides
        // whether to open the disconnected screen.
        boolean isVpnConnected = VpnStateHandler.isVpnConnected();

        // stop vpn
        MainApplication.connectionRequest = null;
        AdServerDisconnectionPurposeHelper.onDisconnectedToAdServerForDisconnecting();
        V2rayController.StopV2ray(getApplicationContext());

        // The disconnected screen opens only in the foreground and only when the VPN had been
        // connected.
        if (!AppStateManager.isInBackground()){
            if (isVpnConnected){
                IntentHelper.goToDisconnectedActivity(this);
            }
        }
    }

    /**
     * Idle look: layer zero hidden, the four rings rotating slowly, with periods of 25 to 29
     * seconds and alternating directions.
     */
    public void onDisconnected(boolean animate) {
        imgBg.setBackgroundResource(R.drawable.az_bg_disconnected);
        // Drops the fade that onConnecting starts on the background.
        imgBg.setAnimation(null);


        // change mode
        imgLayerZero.setVisibility(View.INVISIBLE);
        imgLayerOne.setImageResource(R.drawable.az_idle_one);
        imgLayerTwo.setImageResource(R.drawable.az_idle_two);
        imgLayerThree.setImageResource(R.drawable.az_idle_three);
        imgLayerFour.setImageResource(R.drawable.az_idle_four);
        imgLayerButton.setImageResource(R.drawable.az_idle_button);
        imgShadowColor.setImageResource(R.drawable.az_idle_color);

        // clear animation
        imgLayerZero.setAnimation(null);
        imgLayerOne.setAnimation(null);
        imgLayerTwo.setAnimation(null);
        imgLayerThree.setAnimation(null);
        imgLayerFour.setAnimation(null);

        // start animation
        ViewRotator.rotateView(imgLayerOne, 28000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerTwo, 25000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);
        ViewRotator.rotateView(imgLayerThree, 27000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerFour, 29000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);

        // change text color
        if (shouldGetNextServer){
            txtConnectionStatus.setText(getString(R.string.status_finding_new_server));
            txtConnectionStatus.setTextColor(Color.parseColor("#99ffffff"));
            circleProgressbar.setVisibility(View.VISIBLE);
        }else{
            txtConnectionStatus.setText(getString(R.string.status_disconnected));
            txtConnectionStatus.setTextColor(Color.parseColor("#9900d2ff"));
            circleProgressbar.setVisibility(View.GONE);
        }

        // dismiss step panel if needed
        lnlStepContainer.setVisibility(View.INVISIBLE);
    }
    /**
     * Connecting look: the background fades in and out every 1500 ms and the rings spin faster,
     * with periods of 5 to 9 seconds.
     */
    public void onConnecting() {
        imgBg.setBackgroundResource(R.drawable.az_bg_connecting);
        ImageFadeHelper.fadeInOut(imgBg,1500);

        // change mode
        imgLayerZero.setVisibility(View.INVISIBLE);
        imgLayerOne.setImageResource(R.drawable.az_connecting_one);
        imgLayerTwo.setImageResource(R.drawable.az_connecting_two);
        imgLayerThree.setImageResource(R.drawable.az_connecting_three);
        imgLayerFour.setImageResource(R.drawable.az_connecting_four);
        imgLayerButton.setImageResource(R.drawable.az_connecting_button);
        imgShadowColor.setImageResource(R.drawable.az_connecting_color);

        // clear animation
        imgLayerZero.setAnimation(null);
        imgLayerOne.setAnimation(null);
        imgLayerTwo.setAnimation(null);
        imgLayerThree.setAnimation(null);
        imgLayerFour.setAnimation(null);

        // start animation
        ViewRotator.rotateView(imgLayerOne, 8000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerTwo, 5000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);
        ViewRotator.rotateView(imgLayerThree, 7000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerFour, 9000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);

        // change text color
        txtConnectionStatus.setText(getString(R.string.status_connecting));
        txtConnectionStatus.setTextColor(Color.parseColor("#99ffffff"));

        // show step panel
        lnlStepContainer.setVisibility(View.VISIBLE);
        circleProgressbar.setVisibility(View.GONE);
    }
    /**
     * Connected look: layer zero appears and adds a 30-second counter-clockwise ring on top of the
     * slow idle rotations.
     */
    public void onConnected(boolean animate) {
        imgBg.setBackgroundResource(R.drawable.az_bg_connected);
        imgBg.setAnimation(null);

        // change mode
        imgLayerZero.setVisibility(View.VISIBLE);
        imgLayerOne.setImageResource(R.drawable.az_connected_one);
        imgLayerTwo.setImageResource(R.drawable.az_connected_two);
        imgLayerThree.setImageResource(R.drawable.az_connected_three);
        imgLayerFour.setImageResource(R.drawable.az_connected_four);
        imgLayerButton.setImageResource(R.drawable.az_connected_button);
        imgShadowColor.setImageResource(R.drawable.az_connected_color);

        // clear animation
        imgLayerZero.setAnimation(null);
        imgLayerOne.setAnimation(null);
        imgLayerTwo.setAnimation(null);
        imgLayerThree.setAnimation(null);
        imgLayerFour.setAnimation(null);

        // start animation
        ViewRotator.rotateView(imgLayerZero, 30000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);
        ViewRotator.rotateView(imgLayerOne, 28000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerTwo, 25000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);
        ViewRotator.rotateView(imgLayerThree, 27000, ViewRotator.RotationDirection.CLOCKWISE);
        ViewRotator.rotateView(imgLayerFour, 29000, ViewRotator.RotationDirection.COUNTERCLOCKWISE);

        // change text color
        txtConnectionStatus.setText(getString(R.string.status_connected));
        txtConnectionStatus.setTextColor(Color.parseColor("#9900d2ff"));

        // dismiss step panel if needed
        lnlStepContainer.setVisibility(View.INVISIBLE);
        circleProgressbar.setVisibility(View.GONE);
    }

    /**
     * A null or empty list is invalid; any non-empty list passes, since only its first entry is
     * used.
     */
    private boolean isConnectionRequestGroupValid(){
        return connectionRequests != null && connectionRequests.size() > 0;
    }
    private void onPermissionStateChanged(boolean isGranted){
        if (isGranted){
            // A grant re-runs the whole click path, which calls grantPermissionIfNeeded again and
            // continues past it once nothing is pending.
            onConnectionButtonClicked();
        }else {
            DialogLauncher.popPermissionGrantAlertUp(MainActivity.this, new OnConfirmListener() {
                @Override
                public void onConfirmClicked() {
                    // Asks again through the same launcher, so the result comes back to this
                    // method.
                    PermissionHelper.grantPermissionIfNeeded(MainActivity.this, activityResultLauncher);
                }

                @Override
                public void onRejectClicked() {
                    // Refusing from the alert ends the process.
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Confirm restarts the application to fetch a new list; reject only closes the dialog.
     */
    private void showConnectionRequestGroupErrorDialog() {
        DialogLauncher.popServerNotFoundAlertUp(this, new OnConfirmListener() {
            @Override
            public void onConfirmClicked() {
                IntentHelper.restartApplication(MainActivity.this);
            }

            @Override
            public void onRejectClicked() {
            }
        });
    }
    /**
     * Runs from the handler's onConnected listener. With the check enabled, the tunnel only counts
     * as working once the public IP matches the server.
     */
    private void checkTraffic(){
        boolean isTrafficCheckEnable = TrafficSettingsHelper.getIsTrafficCheckEnable(MainActivity.this);
        if (isTrafficCheckEnable){
            isInCheckingState = true;
            // Reset from settings here so every connection gets the full number of attempts, even
            // after an earlier check used some.
            maxSendAndReceiveCheckTryCount = TrafficSettingsHelper.getTrafficCheckTryCount(MainActivity.this);

            getNetworkDetails();
        }else {
            onSuccessfullyConnected();
        }
    }
    /**
     * Performs one attempt and schedules the next. A missing network shows a retry prompt without
     * using an attempt.
     */
    private void getNetworkDetails() {
        if(!InternetChecker.isNetworkConnected()){
            DialogLauncher.popInternetAlertUp(MainActivity.this, new OnRetryRequestedListener() {
                @Override
                public void onRetryRequested() {
                    getNetworkDetails();
                }
            });
            return;
        }
        // Tested after the network check, so a stop pressed while the network prompt was open ends
        // the loop on retry.
        if(!isInCheckingState)
            return;
        // The timeout is both the request's socket timeout and the wait before the next attempt
        // when the returned IP does not match.
        final int timeout = TrafficSettingsHelper.getTrafficCheckTimeout(this);
        final int tryCount = TrafficSettingsHelper.getTrafficCheckTryCount(this);

        // set step progress bar
        adapter.setCurrentStep(tryCount - maxSendAndReceiveCheckTryCount);

        // get response
        StringRequest request = new StringRequest(Request.Method.GET, ApiConstants.GET_IP_DETAILS(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A response arriving after the check was stopped is ignored and uses no attempt.
                if(!isInCheckingState)
                    return;
                Gson gson = new Gson();
                String ip = null;
                try {
                    // A body that is not a JSON object, or that lacks "ip", throws here and leaves
                    // ip null, which counts as a mismatch.
                    JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                    ip = jsonObject.get("ip").getAsString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success means the public ip seen through the tunnel equals the server's ip. A
                // different ip, or a body with none, costs one attempt, and the next attempt waits
                // timeout ms.
                if (ip != null && ip.equals(connectionRequests.get(0).getServer().getIp())) {
                    onSuccessfullyConnected();
                }else {
                    // With a try count of 3, three failures take the counter to 2, 1 and 0, and
                    // the third calls onCannotConnectedToServer.
                    maxSendAndReceiveCheckTryCount--;
                    if(maxSendAndReceiveCheckTryCount>0) {
                        MainApplication.doWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                getNetworkDetails();
                            }
                        },timeout);
                    }else{
                        onCannotConnectedToServer();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if(!isInCheckingState)
                    return;
                maxSendAndReceiveCheckTryCount--;
                if(maxSendAndReceiveCheckTryCount>0) {
                    getNetworkDetails();
                }else{
                    onCannotConnectedToServer();
                }
            }
        });
        // Zero retries make every Volley failure count as exactly one attempt here; the backoff
        // multiplier then has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MainApplication.getRequestQueue().add(request);
    }
    /**
     * Records the first request in MainApplication, ends the check, then in the foreground tells
     * the handler, shows the after-connect ad and sends the report.
     */
    private void onSuccessfullyConnected(){
        // set current connection request
        MainApplication.connectionRequest = connectionRequests.get(0);

        // change internal data
        isInCheckingState = false;

        // A connection completed while the app is in the background is undone and this screen
        // finished, with a toast.
        if (AppStateManager.isInBackground()){
            doDisconnectAndFinish();
        }else {
            VpnStateHandler.onConnected(true);

            // show after connect ad
            showAfterConnectAd();

            // report to server
            reportConnectedEventToServer();
        }
    }
    private void onCannotConnectedToServer(){
        // change internal data
        isInCheckingState = false;
        shouldGetNextServer = true;

        // stop vpn, then report and request a new server
        V2rayController.StopV2ray(getApplicationContext());
        MainApplication.doWithDelay(new Runnable() {
            @Override
            public void run() {
                reportNotConnectedEventAndGetNewServer();
            }
        }, 500);
    }

    /**
     * Sends a form POST with user, server and request identifiers plus locale and device details.
     * The reply is ignored and errors are only printed.
     */
    private void reportConnectedEventToServer() {

        UserInsertRequest userInsert = UserInsertManager.getUserInsertRequest(this);

        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserSessionHelper.getUserId(this)));
        params.put("serverId", String.valueOf(connectionRequests.get(0).getServer().getServerId()));
        params.put("hash", connectionRequests.get(0).getHash());
        params.put("id", String.valueOf(connectionRequests.get(0).getConnectionRequestId()));
        params.put("tag", connectionRequests.get(0).getTag());

        // countries:
        params.put("countryCode", userInsert.getCountryCode());
        params.put("locale", LocaleHelper.getLocale(this));
        params.put("localeCountryCode", LocaleHelper.getCountryCode(this));
        params.put("versionCode", String.valueOf(userInsert.getApplicationVersionCode()));
        params.put("simCardName", userInsert.getSimCardName());

        StringRequest stringRequest = new StringRequest(Request.Method.POST,ApiConstants.CONNECTED_TO_SERVER_REPORT(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these pairs as a form-encoded body for this POST.
                return params;
            }
        };
        MainApplication.getRequestQueue().add(stringRequest);
    }
    /**
     * Reports the failed request with device, network and request identifiers. The reply carries
     * new user data and a new request list, which is used to connect again.
     */
    private void reportNotConnectedEventAndGetNewServer() {
        NetworkDetails info = NetworkHelper.getNetworkDetails(this);
        UserInsertRequest userInsert = UserInsertManager.getUserInsertRequest(this);

        Map<String, String> params = new HashMap<>();
        params.put("AndroidId", userInsert.getAndroidId());
        params.put("CellphoneBrand", userInsert.getCellphoneBrand());
        params.put("CellphoneModel", userInsert.getCellphoneModel());
        params.put("InstallationSource", userInsert.getInstallationSource());
        params.put("Locale", userInsert.getLocale());
        params.put("PackageName", userInsert.getPackageName());
        params.put("ApplicationVersionCode", "" + userInsert.getApplicationVersionCode());
        params.put("IsIranian", String.valueOf(ShitCountrySaver.isCurrentUserInShitCountry(this)));
        params.put("runCount", String.valueOf(RunCountHelper.getRunCount(this)));
        params.put("sh", info.getCountry());
        params.put("Oprtr", info.getOperator());
        params.put("Isp", info.getIsp());
        params.put("UserId", String.valueOf(UserSessionHelper.getUserId(this)));
        params.put("ConnectionRequestGroupHash", connectionRequests.get(0).getHash());
        params.put("ConnectionRequestId", String.valueOf(connectionRequests.get(0).getConnectionRequestId()));
        params.put("LocaleCountryCode",String.valueOf(userInsert.getLocaleCountryCode()));
        params.put("CountryCode",String.valueOf(userInsert.getCountryCode()));
        params.put("SimCardName",String.valueOf(userInsert.getSimCardName()));
        params.put("Tag", connectionRequests.get(0).getTag());

        StringRequest stringRequest = new StringRequest(Request.Method.POST,ApiConstants.CAN_NOT_CONNECT_TO_SERVER_REPORT(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, which leads to the error dialog
                        // below.
                        CanNotConnectToServerReportResponse model = gson.fromJson(response, CanNotConnectToServerReportResponse.class);

                        // The stored user id and hash are replaced by those in the reply before
                        // the new list is used. An empty body has neither.
                        if (model != null) {
                            UserSessionHelper.saveUserData(MainActivity.this, model.getUserId(), model.getUserHash());
                        }
                        // A null model clears the list, so the validity check shows the
                        // server-not-found dialog.
                        connectionRequests = model == null ? null : model.getConnectionRequests();

                        if(!isConnectionRequestGroupValid()){
                            showConnectionRequestGroupErrorDialog();
                        }else {
                            // set country
                            txtServerLocation.setText(connectionRequests.get(0).getServer().getTitle());
                            imgCountryFlag.setImageResource(connectionRequests.get(0).getServer().getFlag());

                            // start connect to server
                            shouldGetNextServer = false;
                            onConnectionButtonClicked();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // The retry builds the whole report again, re-reading device and network
                        // details.
                        DialogLauncher.popInternetAlertUp(MainActivity.this, new OnRetryRequestedListener() {
                            @Override
                            public void onRetryRequested() {
                                reportNotConnectedEventAndGetNewServer();
                            }
                        });
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        MainApplication.getRequestQueue().add(stringRequest);
    }
    /**
     * Three paths: ads disabled go straight to the connected screen; a loaded ad is shown at once;
     * otherwise one is loaded behind a progress dialog. A false result from onAfterShowingAd
     * restarts the application.
     */
    private void showAfterConnectAd(){
        boolean canShowAcAd = AdmobDetailsHelper.canShowAdsOnAfterConnect(this);
        if (canShowAcAd){
            boolean isReadyToShow = AdhAc.isAdReadyToShow();
            if (isReadyToShow){
                if (!AppStateManager.isInBackground()) {
                    AdsStateManager.onBeforeShowingAd();
                    AdhAc.setAdmobListener(null, null);
                    AdhAc.show(this, new OnAdClosedListener() {
                        @Override
                        public void onAdClosed() {
                            // After the ad, onAfterShowingAd decides whether to continue to the
                            // connected screen or restart the application.
                            boolean canHandleTheAction = AdsStateManager.onAfterShowingAd();
                            if (canHandleTheAction){
                                IntentHelper.goToConnectedActivity(MainActivity.this);
                            }else {
                                IntentHelper.restartApplication(MainActivity.this);
                            }
                        }

                        @Override
                        public void onAdFailedToShow() {
                            boolean canHandleTheAction = AdsStateManager.onAfterShowingAd();
                            if (canHandleTheAction){
                                IntentHelper.goToConnectedActivity(MainActivity.this);
                            }else {
                                IntentHelper.restartApplication(MainActivity.this);
                            }
                        }
                    });
                }else{
                    // A ready ad is not shown in the background; the connection is undone and the
                    // screen finished.
                    doDisconnectAndFinish();
                }
            }else {
                // Non-cancelable, so the user waits for a load result; onLoadStart shows it and
                // every outcome callback dismisses it first.
                final ProgressDialog progress = new ProgressDialog(MainActivity.this, R.style.AzAlertDialogProgress);
                progress.setMessage(getString(R.string.az_prgs_connected));
                progress.setCancelable(false);

                AdhAc.setActivity(this, AdmobDetailsHelper.getAdmobDetails(this).getAC() ,new AdmobLoaderListener() {
                    @Override
                    public void onLoadStart() {
                        progress.show();
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        progress.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            AdsStateManager.onBeforeShowingAd();
                            // Showing from the loader means its close comes back through this
                            // listener's onAdClosed.
                            ad.show(MainActivity.this);
                        }else{
                            doDisconnectAndFinish();
                        }
                    }

                    @Override
                    public void onAdFailedToShow() {
                        progress.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            // A failure to show, load or finish in time still continues to the
                            // connected screen in the foreground.
                            IntentHelper.goToConnectedActivity(MainActivity.this);
                        }else{
                            doDisconnectAndFinish();
                        }
                    }

                    @Override
                    public void onTimeout() {
                        progress.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            IntentHelper.goToConnectedActivity(MainActivity.this);
                        }else{
                            doDisconnectAndFinish();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad() {
                        progress.dismiss();
                        if (!AppStateManager.isInBackground()) {
                            IntentHelper.goToConnectedActivity(MainActivity.this);
                        }else{
                            doDisconnectAndFinish();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        boolean canHandleTheAction = AdsStateManager.onAfterShowingAd();
                        if (canHandleTheAction){
                            IntentHelper.goToConnectedActivity(MainActivity.this);
                        }else {
                            IntentHelper.restartApplication(MainActivity.this);
                        }
                    }
                });
                AdhAc.load();
            }
        }else{
            IntentHelper.goToConnectedActivity(this);
        }
    }
    /**
     * Mirrors showAfterConnectAd, but every path that continues ends in doDisconnect instead of
     * opening the connected screen.
     */
    private void showBeforeDisconnectAd(){
        boolean canShowAdAd = AdmobDetailsHelper.canShowAdsOnAfterDisconnect(this);
        if (canShowAdAd){
            boolean isAdReadyToShow = AdhAd.isAdReadyToShow();
            // A ready ad is shown only in the foreground, and the disconnect follows from its
            // close or failure callback.
            if (isAdReadyToShow){
                if (!AppStateManager.isInBackground()){
                    AdsStateManager.onBeforeShowingAd();
                    AdhAd.setAdmobListener(null, null);
                    AdhAd.show(this, new OnAdClosedListener() {
                        @Override
                        public void onAdClosed() {
                            boolean canHandleTheAction = AdsStateManager.onAfterShowingAd();
                            if (canHandleTheAction){
                                doDisconnect();
                            }else {
                                IntentHelper.restartApplication(MainActivity.this);
                            }
                        }

                        @Override
                        public void onAdFailedToShow() {
                            boolean canHandleTheAction = AdsStateManager.onAfterShowingAd();
                            if (canHandleTheAction){
                                doDisconnect();
                            }else {
                                IntentHelper.restartApplication(MainActivity.this);
                            }
                        }
                    });
                }
            }else {
                final ProgressDialog progress = new ProgressDialog(MainActivity.this, R.style.AzAlertDialogProgress);
                progress.setMessage(getString(R.string.az_prgs_disconnecting));
                progress.setCancelable(false);
                // The disconnect runs only after the ad closes, when loading, showing or waiting
                // for it fails, or when it loads with the app in the background. Each of those
                // callbacks dismisses the progress first.
                AdhAd.setActivity(this, AdmobDetailsHelper.getAdmobDetails(this).getAD(), new AdmobLoaderListener() {
                    @Override
                    public void onLoadStart() {
                        progress.show();
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        progress.dismiss();
                        if (!AppStateManager.isInBackground()){
                            AdsStateManager.onBeforeShowingAd();
                            // Only this path waits for the ad; its close returns through
                            // onAdClosed below.
                            ad.show(MainActivity.this);
                        }else{
                            doDisconnect();
                        }
                    }

                    @Override
                    public void onAdFailedToShow() {
                        progress.dismiss();
                        doDisconnect();
                    }

                    @Override
                    public void onTimeout() {
                        progress.dismiss();
                        doDisconnect();
                    }

                    @Override
                    public void onAdFailedToLoad() {
                        progress.dismiss();
                        doDisconnect();
                    }

                    @Override
                    public void onAdClosed() {
                        boolean canHandleTheAction = AdsStateManager.onAfterShowingAd();
                        if (canHandleTheAction){
                            doDisconnect();
                        }else{
                            IntentHelper.restartApplication(MainActivity.this);
                        }
                    }
                });
                AdhAd.load();
            }
        }else {
            doDisconnect();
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
     * Background counterpart of doDisconnect: it stops the tunnel, tells the user with a long
     * toast and finishes instead of navigating.
     */
    private void doDisconnectAndFinish(){
        MainApplication.connectionRequest = null;
        AdServerDisconnectionPurposeHelper.onDisconnectedToAdServerForDisconnecting();
        V2rayController.StopV2ray(getApplicationContext());
        Toast.makeText(this, getString(R.string.az_ac_admob_leave_user_message), Toast.LENGTH_LONG).show();
        finish();
    }

}
