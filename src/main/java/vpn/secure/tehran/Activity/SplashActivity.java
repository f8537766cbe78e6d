/*
 * Runs the splash screen: it posts device and network details to the backend, stores every
 * settings section of the reply, then decides whether to bring up a tunnel to an ad server before
 * loading AdMob ads and opening MainActivity. Control moves through chained callbacks:
 * getDataFromBackend, onGetDataFinished, then either loadAdmobAds directly or StartV2ray,
 * VpnStateHandler.onConnected, checkTraffic and getNetworkDetails. A successful check goes to
 * onSuccessfullyConnected; a failed one goes to onCannotConnectedToServer and
 * reportNotConnectedEventAndGetNewServer. These steps share the connectionRequests and
 * adServerConnectionRequests lists, the remaining try counters and the registered broadcast
 * receiver. Any path that finds the app in the background stops the tunnel and closes the task
 * rather than showing an ad.
 */
package vpn.secure.tehran.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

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

import vpn.secure.tehran.Ads.AdhBc;
import vpn.secure.tehran.Ads.AdhSp;
import vpn.secure.tehran.Ads.AdmobLoaderListener;
import vpn.secure.tehran.Ads.OnAdClosedListener;
import vpn.secure.tehran.Animation.ImageFadeHelper;
import vpn.secure.tehran.Animation.TypingAnimationHelper;
import vpn.secure.tehran.Api.ApiConstants;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.BackendResistance.BackendResistanceHelper;
import vpn.secure.tehran.ContentHelper.SplashMessageHelper;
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
import vpn.secure.tehran.Helper.SimCardHelper;
import vpn.secure.tehran.Interface.OnConfirmListener;
import vpn.secure.tehran.Interface.OnDisconnectRequestListener;
import vpn.secure.tehran.Interface.OnRetryRequestedListener;
import vpn.secure.tehran.Interface.OnVpnStateChangeListener;
import vpn.secure.tehran.Manager.AdServerChecker;
import vpn.secure.tehran.Manager.AdServerLauncher;
import vpn.secure.tehran.Manager.DisconnectHandler;
import vpn.secure.tehran.Manager.SplashStepManager;
import vpn.secure.tehran.Manager.UserInsertManager;
import vpn.secure.tehran.Manager.VpnStateHandler;
import vpn.secure.tehran.Model.AdmobDetails;
import vpn.secure.tehran.Model.CanNotConnectToServerReportResponse;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Model.GetServersResponse;
import vpn.secure.tehran.Model.NetworkDetails;
import vpn.secure.tehran.Model.UserInsertRequest;
import vpn.secure.tehran.Network.IpApiCaller;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.AdmobDetailsHelper;
import vpn.secure.tehran.Saver.AppSettingHelper;
import vpn.secure.tehran.Saver.BackgroundTimeoutHelper;
import vpn.secure.tehran.Saver.BlockedPackageNamesHelper;
import vpn.secure.tehran.Saver.ConnectionSettingsHelper;
import vpn.secure.tehran.Saver.NetworkHelper;
import vpn.secure.tehran.Saver.ReviewRunIndexesHelper;
import vpn.secure.tehran.Saver.RunCountHelper;
import vpn.secure.tehran.Saver.ShitCountrySaver;
import vpn.secure.tehran.Saver.TrafficSettingsHelper;
import vpn.secure.tehran.Saver.UpdateDetailsHelper;
import vpn.secure.tehran.Saver.UserSessionHelper;

public class SplashActivity extends BaseActivity {

    /**
     * connectionRequests is set from the backend reply and later passed to MainActivity.
     * adServerConnectionRequests holds the ad-server candidates; only entry 0 is ever read, and it
     * is replaced whenever a failure report returns new servers.
     */
    private ArrayList<ConnectionRequest> connectionRequests, adServerConnectionRequests;
    /**
     * Ad-server attempts left, loaded from stored settings after each backend fetch. Each failed
     * traffic check takes one off, and it reaches zero or below at the last try.
     */
    private int adServerConnectTryCount;
    /**
     * Set when a running tunnel was stopped to make way for the ad server. Success then goes to
     * the disconnection helper, and a final failure reconnects the last server instead of leaving
     * the tunnel down.
     */
    private boolean isDisconnectedForAdServer;
    /**
     * Forwards tunnel state broadcasts to VpnStateHandler. It stays null unless the ad-server path
     * registered it, and it is set back to null once unregistered, so onDestroy does not
     * unregister it a second time.
     */
    private BroadcastReceiver v2rayBroadCastReceiver;
    /**
     * IP checks left for the current ad-server connection. checkTraffic reloads it from stored
     * settings on every new connection, so the starting value of 2 applies only if it is read
     * before that happens.
     */
    private int maxSendAndReceiveCheckTryCountSplash = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before setupUi looks up its views, and the step manager is set
        // up before the first step is recorded and the fetch starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setupUi();
        SplashStepManager.initialize(this);
        SplashStepManager.onSplashOpened();
        getDataFromBackend();
    }

    private void setupUi() {
        // The background light image fades in and out, and the message view types out the splash
        // messages one character every 150 ms. Each message waits 3 s before the next one, with a
        // blinking cursor and a white 18sp first line.
        ImageFadeHelper.fadeInOut(findViewById(R.id.imgSplashBgLight));
        TextView txtMessage = findViewById(R.id.message_text_view);
        TextView txtAppName = findViewById(R.id.txtAppName);
        txtMessage.setTypeface(FontHelper.getRegularTypeface());
        txtAppName.setTypeface(FontHelper.getMediumTypeface());

        new TypingAnimationHelper.Builder(txtMessage, SplashMessageHelper.getMessages(this)).
                delayBeforeStart(500).
                delayBetweenChars(150).
                delayAfterMessage(3000).
                delayBetweenMessages(3000).
                isBlinking(true).
                firstLineTextSize(18).
                firstLineTextColor(Color.parseColor("#ffffff")).
                build().start();
    }

    private void startMainActivity(final boolean isAdShowing) {
        // The 500 ms delay lets the last animation frame or ad close settle. finish() then removes
        // the splash, so going back from MainActivity does not return here.
        SplashStepManager.onLoadingAdmobAdsFinished();
        MainApplication.doWithDelay(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // The list goes through the Bundle as a Serializable under MainActivity's key. If
                // the list is null, MainActivity receives a null extra.
                bundle.putSerializable(MainActivity.ARG_CONNECTION_REQUESTS, connectionRequests);
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }, 500);
    }

    private void getDataFromBackend() {
        // A pending forced update blocks everything else: only the update dialog is shown and no
        // request is sent.
        if (UpdateDetailsHelper.isNewForceUpdateAvailable(this)) {
            UpdateDialog.showUpdateDialog(this);
        } else {
            // With no network, the retry dialog calls this same method again, so the update check
            // is repeated on each retry too.
            if (!InternetChecker.isNetworkConnected()) {
                DialogLauncher.popInternetAlertUp(this, new OnRetryRequestedListener() {
                    @Override
                    public void onRetryRequested() {
                        getDataFromBackend();
                    }
                });
            } else {
                final NetworkDetails networkDetails = NetworkHelper.getNetworkDetails(this);
                final boolean isInShitCountry = ShitCountrySaver.isCurrentUserInShitCountry(this);
                final int runCount = RunCountHelper.getRunCount(this);
                final int userId = UserSessionHelper.getUserId(this);
                // This is only a snapshot of the tunnel state at request time, sent as
                // IsConnected. onGetDataFinished reads the state again later.
                final boolean isConnected = V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED;
                final UserInsertRequest userInsertRequest = UserInsertManager.getUserInsertRequest(this);
                // These are form fields for the POST; getParams below returns this map. Values
                // come from stored user and network data, so on a first run they may be whatever
                // the helpers return by default.
                final Map<String, String> params = new HashMap<>();
                params.put("AndroidId", userInsertRequest.getAndroidId());
                params.put("CellphoneBrand", userInsertRequest.getCellphoneBrand());
                params.put("CellphoneModel", userInsertRequest.getCellphoneModel());
                params.put("InstallationSource", userInsertRequest.getInstallationSource());
                params.put("Locale", userInsertRequest.getLocale());
                params.put("PackageName", userInsertRequest.getPackageName());
                params.put("ApplicationVersionCode", userInsertRequest.getApplicationVersionCode() + "");
                params.put("IsIranian", String.valueOf(isInShitCountry));
                params.put("runCount", String.valueOf(runCount));
                params.put("sh", networkDetails.getCountry());
                params.put("Oprtr", networkDetails.getOperator());
                params.put("Isp", networkDetails.getIsp());
                params.put("IsConnected", String.valueOf(isConnected));
                params.put("UserId", String.valueOf(userId));
                params.put("LocaleCountryCode", String.valueOf(userInsertRequest.getLocaleCountryCode()));
                params.put("CountryCode", String.valueOf(userInsertRequest.getCountryCode()));
                params.put("SimCardName", String.valueOf(userInsertRequest.getSimCardName()));
                StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConstants.GET_SERVERS(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A body that Gson cannot parse is treated the same as a null result: both
                        // show the server-not-found dialog, whose confirm button ends the process.
                        GetServersResponse getServersResponse = null;
                        try {
                            getServersResponse = new Gson().fromJson(response, GetServersResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (getServersResponse == null) {
                            DialogLauncher.popServerNotFoundAlertUp(SplashActivity.this, new OnConfirmListener() {
                                @Override
                                public void onConfirmClicked() {
                                    System.exit(0);
                                }

                                @Override
                                public void onRejectClicked() {

                                }
                            });
                        } else {
                            // Every section of the reply is stored before the server list is
                            // checked, so settings, user data and ad details are updated even when
                            // the list turns out to be empty.
                            UpdateDetailsHelper.saveUpdateDetails(SplashActivity.this, getServersResponse.getUpdate());
                            UserSessionHelper.saveUserData(SplashActivity.this, getServersResponse.getUserId(), getServersResponse.getUserHash());
                            NetworkHelper.saveNetworkDetails(SplashActivity.this, getServersResponse.getNetwork());
                            BackendResistanceHelper.setBackendResistances(SplashActivity.this, getServersResponse.getBackendResistance());
                            ReviewRunIndexesHelper.saveReviewRunIndexes(SplashActivity.this, getServersResponse.getReviewRunIndexes());
                            BlockedPackageNamesHelper.saveBlockedPackageNames(SplashActivity.this, getServersResponse.getBlockedPackageNames());
                            BlockedPackageNamesHelper.saveBlockedPackageNamesAdServer(SplashActivity.this, getServersResponse.getBlockedPackageNamesAdServer());
                            ShitCountrySaver.saveShitCountries(SplashActivity.this, getServersResponse.getShitCountryCodes());
                            IpApiCaller.setNetworkDetailsUrls(SplashActivity.this, getServersResponse.getNetworkDetailsUrls());
                            ConnectionSettingsHelper.saveIsSilenceDisconnect(SplashActivity.this, getServersResponse.isSilenceDisconnect());
                            ConnectionSettingsHelper.saveMaxConnectionDuration(SplashActivity.this, getServersResponse.getMaxConnectionDuration());
                            BackgroundTimeoutHelper.saveAppInBackgroundTimeout(SplashActivity.this, getServersResponse.getAppInBackgroundTimeout());
                            BackgroundTimeoutHelper.saveAdInBackgroundTimeout(SplashActivity.this, getServersResponse.getAdInBackgroundTimeout());
                            AdmobDetailsHelper.saveAdmobDetails(SplashActivity.this, getServersResponse.getAdmob());
                            AdmobDetailsHelper.saveAdmobDetailsList(SplashActivity.this, getServersResponse.getAdmobDetailsList());
                            AdmobDetailsHelper.saveAdmobThreshold(SplashActivity.this, getServersResponse.getAdmobThreshold());
                            TrafficSettingsHelper.saveAdServerConnectTryCount(SplashActivity.this, getServersResponse.getAdServerConnectTryCount());
                            TrafficSettingsHelper.saveAdServerTimeout(SplashActivity.this, getServersResponse.getAdServerTimeout());
                            TrafficSettingsHelper.saveIsDisconnectOnSplashAllowed(SplashActivity.this, getServersResponse.isDisconnectOnSplashAllowed());
                            TrafficSettingsHelper.saveIsTrafficCheckEnable(SplashActivity.this, getServersResponse.isTrafficCheckEnable());
                            TrafficSettingsHelper.saveTrafficCheckTimeout(SplashActivity.this, getServersResponse.getTrafficCheckTimeout());
                            TrafficSettingsHelper.saveTrafficCheckTryCount(SplashActivity.this, getServersResponse.getTrafficCheckTryCount());
                            TrafficSettingsHelper.saveIsForeignAdLoadEnable(SplashActivity.this, getServersResponse.isForeignAdLoadEnable());
                            TrafficSettingsHelper.saveIsTrafficCheckEnableSplash(SplashActivity.this, getServersResponse.isTrafficCheckEnableSplash());
                            TrafficSettingsHelper.saveTrafficCheckTimeoutSplash(SplashActivity.this, getServersResponse.getTrafficCheckTimeoutSplash());
                            TrafficSettingsHelper.saveTrafficCheckTryCountSplash(SplashActivity.this, getServersResponse.getTrafficCheckTryCountSplash());
                            AppSettingHelper.saveDirectLink(SplashActivity.this, getServersResponse.getDirectLink());
                            AppSettingHelper.saveIpCheckUrl(SplashActivity.this, getServersResponse.getIpCheckUrl());
                            // The try count is read back from stored settings rather than from the
                            // reply, so it is whatever TrafficSettingsHelper returns after the
                            // save.
                            adServerConnectTryCount = TrafficSettingsHelper.getAdServerConnectTryCount(SplashActivity.this);
                            connectionRequests = getServersResponse.getConnectionRequests();
                            adServerConnectionRequests = getServersResponse.getAdServerConnectionRequests();
                            // AdServerLauncher is handed the list held right now. When a failure
                            // report later assigns a new list to the field, that does not change
                            // the reference passed here.
                            AdServerLauncher.setAdServerConnectionRequests(adServerConnectionRequests);
                            // An empty list and a missing list are both fatal. Only a non-empty
                            // list moves on to onGetDataFinished.
                            if (connectionRequests == null || connectionRequests.size() == 0) {
                                DialogLauncher.popServerNotFoundAlertUp(SplashActivity.this, new OnConfirmListener() {
                                    @Override
                                    public void onConfirmClicked() {
                                        System.exit(0);
                                    }

                                    @Override
                                    public void onRejectClicked() {

                                    }
                                });
                            } else {
                                onGetDataFinished();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // On a request error, a connected tunnel is stopped first and the fetch is
                        // retried 1 s after the disconnect. If nothing was connected, the user
                        // instead gets the retry dialog.
                        DisconnectHandler.disconnectVpnIfConnected(getApplicationContext(), new OnDisconnectRequestListener() {
                            @Override
                            public void onDisconnectDone() {
                                MainApplication.doWithDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        getDataFromBackend();
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onNoNeedToDisconnect() {
                                DialogLauncher.popInternetAlertUp(SplashActivity.this, new OnRetryRequestedListener() {
                                    @Override
                                    public void onRetryRequested() {
                                        getDataFromBackend();
                                    }
                                });
                            }
                        });
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return params;
                    }
                };
                // This gives a 10 s timeout and one Volley retry. With multiplier 1.0 the retry
                // timeout doubles to 20 s, so the error listener can fire after about 30 s.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
                MainApplication.getRequestQueue().add(stringRequest);
            }
        }
    }

    private void onGetDataFinished() {
        // Both booleans are captured before the network check and before any stop below, so
        // isAlreadyDisconnectedService shows the tunnel state as it was when the data arrived.
        SplashStepManager.onGetDataFromBackendFinished();
        final boolean isAlreadyDisconnectedService = (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.DISCONNECTED);
        final boolean isPrerequisitesAvailable = AdServerChecker.areThePrerequisitesAvailable(this);
        // Losing the network here restarts the whole sequence from the backend fetch, not just
        // this step.
        if (!InternetChecker.isNetworkConnected()) {
            DialogLauncher.popInternetAlertUp(SplashActivity.this, new OnRetryRequestedListener() {
                @Override
                public void onRetryRequested() {
                    getDataFromBackend();
                }
            });
            return;
        }
        // The ad server is required only when its prerequisites hold. In that case a missing
        // ad-server list ends the flow the same way an empty main list does.
        if (isPrerequisitesAvailable && (adServerConnectionRequests == null || adServerConnectionRequests.size() == 0)) {
            DialogLauncher.popServerNotFoundAlertUp(SplashActivity.this, new OnConfirmListener() {
                @Override
                public void onConfirmClicked() {
                    System.exit(0);
                }

                @Override
                public void onRejectClicked() {

                }
            });
            return;
        }

        // Connect to the ad server only if the VPN is already disconnected or has just been stopped for it
        boolean isConnectToAdServer = isAlreadyDisconnectedService;
        // Example: if the tunnel is connected and canStopForAdServer is true, the tunnel is
        // stopped and the ad server is connected, with isDisconnectedForAdServer set. If the
        // tunnel is connected and stopping is not allowed, isConnectToAdServer stays false and ads
        // load without a tunnel.
        if (AdServerChecker.canStopForAdServer(this)) {
            isDisconnectedForAdServer = true;
            V2rayController.StopV2ray(this);
            isConnectToAdServer = true;
        }
        if (isConnectToAdServer && isPrerequisitesAvailable) {
            // Only onConnected acts: in the foreground it starts the IP check, and in the
            // background it stops the tunnel and closes the task. Connecting and disconnecting
            // states are ignored here.
            VpnStateHandler.initialize(new OnVpnStateChangeListener() {
                @Override
                public void onConnecting() {

                }

                @Override
                public void onConnected() {
                    if (!AppStateManager.isInBackground()) {
                        checkTraffic();
                    } else {
                        V2rayController.StopV2ray((MainApplication.context));
                        finishAffinity();
                    }
                }

                @Override
                public void onDisconnected() {

                }
            });
            v2rayBroadCastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The state comes as a Serializable extra turned into its string form, and
                    // VpnStateHandler maps that string to the listener calls above.
                    String status = intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA").toString();
                    VpnStateHandler.updateState(status);
                }
            };
            // The receiver is registered before StartV2ray runs 400 ms later, so the state
            // broadcasts from this start reach VpnStateHandler.
            registerReceiver(v2rayBroadCastReceiver, (new IntentFilter("V2RAY_SERVICE_STATICS_INTENT")));
            MainApplication.doWithDelay(new Runnable() {
                @Override
                public void run() {
                    // The ad server's config body from entry 0 is started, with the stored
                    // ad-server package list passed as the apps to block. onStartVpnCalled tells
                    // VpnStateHandler that a start is in progress.
                    V2rayController.StartV2ray(
                            getApplicationContext(),
                            getString(R.string.app_name),
                            getConfigContent(),
                            BlockedPackageNamesHelper.getBlockedPackageNamesAdServer(SplashActivity.this));
                    VpnStateHandler.onStartVpnCalled();
                }
            }, 400);
        } else {
            // The ad-server path is skipped, either because the tunnel is still up or because
            // prerequisites are missing, so ads load at once with the splash ad unit.
            loadAdmobAds(false);
        }
    }

    private String getConfigContent() {
        // This needs at least one entry in adServerConnectionRequests. Both callers reach it only
        // after an empty-list check.
        return adServerConnectionRequests.get(0).getServer().getOvpnFileBody();
    }

    private void checkTraffic() {
        // When the splash check is turned off, being connected counts as success and no IP request
        // is made.
        boolean isTrafficCheckEnable = TrafficSettingsHelper.getIsTrafficCheckEnableSplash(this);
        if (isTrafficCheckEnable) {
            // The counter is reloaded on every connection, so each ad server gets the full number
            // of checks. Even with a setting of 0 or 1, one check is always made before giving up.
            maxSendAndReceiveCheckTryCountSplash = TrafficSettingsHelper.getTrafficCheckTryCountSplash(this);
            getNetworkDetails();
        } else {
            onSuccessfullyConnected();
        }
    }

    private void getNetworkDetails() {
        if (!InternetChecker.isNetworkConnected()) {
            DialogLauncher.popInternetAlertUp(SplashActivity.this, new OnRetryRequestedListener() {
                @Override
                public void onRetryRequested() {
                    getNetworkDetails();
                }
            });
        } else {
            // The same stored timeout is used both as the request timeout and as the wait before
            // rechecking after a mismatch.
            final int timeout = TrafficSettingsHelper.getTrafficCheckTimeoutSplash(this);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, ApiConstants.GET_IP_DETAILS(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Success requires the "ip" field to match the ad server's IP exactly as a
                    // string. A body that is not JSON, or has no "ip" string, is a mismatch.
                    String respondedIp = null;
                    try {
                        JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                        respondedIp = jsonObject.get("ip").getAsString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String serverIp = adServerConnectionRequests.get(0).getServer().getIp();
                    if (respondedIp != null && respondedIp.equals(serverIp)) {
                        onSuccessfullyConnected();
                    } else {
                        // Example with 2 tries: the first mismatch leaves 1 and retries after the
                        // timeout, and the second leaves 0 and calls onCannotConnectedToServer.
                        maxSendAndReceiveCheckTryCountSplash--;
                        if (maxSendAndReceiveCheckTryCountSplash > 0) {
                            MainApplication.doWithDelay(new Runnable() {
                                @Override
                                public void run() {
                                    getNetworkDetails();
                                }
                            }, timeout);
                        } else {
                            onCannotConnectedToServer();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // Request errors use the same counter but retry at once, with no delay, unlike
                    // a wrong IP.
                    maxSendAndReceiveCheckTryCountSplash--;
                    if (maxSendAndReceiveCheckTryCountSplash > 0) {
                        getNetworkDetails();
                    } else {
                        onCannotConnectedToServer();
                    }
                }
            });
            // This sets zero Volley retries, so each check is a single attempt of length timeout.
            // Retrying is left to the counter above.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1.0f));
            MainApplication.getRequestQueue().add(stringRequest);
        }
    }

    private void onSuccessfullyConnected() {
        // If the app went to the background during the checks, the tunnel is stopped and the task
        // closed, and no ad is loaded and no report is sent.
        SplashStepManager.onConnectedToAdServerFinished();
        if (AppStateManager.isInBackground()) {
            V2rayController.StopV2ray((MainApplication.context));
            finishAffinity();
        } else {
            // Which helper is told depends on whether a running tunnel was stopped for this
            // connection.
            if (isDisconnectedForAdServer) {
                AdServerDisconnectionPurposeHelper.onConnectedToAdServerForDisconnecting();
            } else {
                AdServerConnectionHelper.onConnectedToAdServer();
            }
            VpnStateHandler.onVpnConnectedInSplash();
            // Passing true makes loadAdmobAds always load a fresh ad with the F1 unit rather than
            // show a cached splash ad. The connect report is sent without waiting for it.
            loadAdmobAds(true);
            reportConnectedEventToServer();
        }
    }

    private void onCannotConnectedToServer() {
        if (AppStateManager.isInBackground()) {
            V2rayController.StopV2ray((MainApplication.context));
            finishAffinity();
        } else {
            // Example with a try count of 3: the first and second failures leave 2 and 1 and ask
            // for a new server, and the third leaves 0 and goes to onForeignConnectionFailed. A
            // stored count of 0 or less gives up on the first failure.
            adServerConnectTryCount--;
            if (adServerConnectTryCount <= 0) {
                onForeignConnectionFailed();
            } else {
                // The failed tunnel is stopped before reporting, and the report runs 500 ms later
                // only if the activity is still alive.
                V2rayController.StopV2ray(getApplicationContext());
                MainApplication.doWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            reportNotConnectedEventAndGetNewServer(true);
                        } else {
                            finish();
                        }
                    }
                }, 500);
            }
        }
    }

    private void onForeignConnectionFailed() {
        // This gives up on the ad server: it stops the tunnel and sends a report that asks for no
        // new server. The response handler then restores the last server or loads ads directly.
        V2rayController.StopV2ray(getApplicationContext());
        MainApplication.doWithDelay(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    reportNotConnectedEventAndGetNewServer(false);
                } else {
                    finish();
                }
            }
        }, 500);
    }

    private void loadAdmobAds(boolean isAfterConnecting) {
        final AdmobDetails admobDetails = AdmobDetailsHelper.getAdmobDetails(this);
        // The before-connect ad is only preloaded here, with its listener cleared. It is not shown
        // from the splash.
        if (AdmobDetailsHelper.canShowAdsOnBeforeConnect(this)) {
            AdhBc.setAdmobListener(null, null);
            AdhBc.setActivity(this, admobDetails.getBC());
            AdhBc.load();
        }
        if (AdmobDetailsHelper.canShowAdsOnSplash(this)) {
            // A splash ad that is already cached is shown only on the direct path. After
            // connecting to the ad server, the cache is always cleared and a new ad is loaded.
            if (AdhSp.isAdReadyToShow() && !isAfterConnecting) {
                if (!AppStateManager.isInBackground()) {
                    AdsStateManager.onBeforeShowingAd();
                    AdhSp.setAdmobListener(null, null);
                    AdhSp.show(this, new OnAdClosedListener() {
                        @Override
                        public void onAdClosed() {
                            // onAfterShowingAd decides the next step: true opens MainActivity, and
                            // false restarts the application. A failed show is handled the same
                            // way as a close.
                            if (AdsStateManager.onAfterShowingAd()) {
                                startMainActivity(true);
                                AdhSp.setAdmobListener(null, null);
                            } else {
                                IntentHelper.restartApplication(SplashActivity.this);
                            }
                        }

                        @Override
                        public void onAdFailedToShow() {
                            if (AdsStateManager.onAfterShowingAd()) {
                                startMainActivity(true);
                                AdhSp.setAdmobListener(null, null);
                            } else {
                                IntentHelper.restartApplication(SplashActivity.this);
                            }
                        }
                    });
                } else {
                    // A cached ad is never shown while the app is in the background; MainActivity
                    // opens without it.
                    startMainActivity(false);
                }
            } else {
                AdhSp.invalidateCache();
                // After connecting, the F1 unit is used; otherwise it is the splash unit. A loaded
                // ad is shown at once, and timeout or failure in the foreground opens MainActivity
                // directly.
                AdhSp.setActivity(this, isAfterConnecting ? admobDetails.getF1() : admobDetails.getSP(), new AdmobLoaderListener() {
                    @Override
                    public void onLoadStart() {

                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        if (!AppStateManager.isInBackground()) {
                            AdsStateManager.onBeforeShowingAd();
                            interstitialAd.show(SplashActivity.this);
                        } else {
                            // In the background, every loader outcome except close finishes the
                            // splash instead of opening MainActivity.
                            finish();
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (!AppStateManager.isInBackground()) {
                            startMainActivity(false);
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad() {
                        if (!AppStateManager.isInBackground()) {
                            startMainActivity(false);
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onAdFailedToShow() {
                        if (!AppStateManager.isInBackground()) {
                            startMainActivity(false);
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        // Closing a loaded ad goes through the same onAfterShowingAd choice as
                        // closing a cached one.
                        if (AdsStateManager.onAfterShowingAd()) {
                            startMainActivity(true);
                        } else {
                            IntentHelper.restartApplication(SplashActivity.this);
                        }
                    }
                });
                AdhSp.load();
            }
        } else {
            // With splash ads turned off, MainActivity opens right away, though the before-connect
            // ad may still be loading.
            startMainActivity(false);
        }
    }

    private void reportConnectedEventToServer() {
        // The report describes the ad-server entry 0 that passed the IP check, with the user,
        // locale and SIM details.
        final Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserSessionHelper.getUserId(this)));
        params.put("serverId", String.valueOf(adServerConnectionRequests.get(0).getServer().getServerId()));
        params.put("hash", adServerConnectionRequests.get(0).getHash());
        params.put("id", String.valueOf(adServerConnectionRequests.get(0).getConnectionRequestId()));
        params.put("tag", adServerConnectionRequests.get(0).getTag());
        params.put("countryCode", ShitCountrySaver.getRealUserCountryCode(this));
        params.put("locale", LocaleHelper.getLocale(this));
        params.put("localeCountryCode", LocaleHelper.getCountryCode(this));
        params.put("versionCode", String.valueOf(UserInsertManager.getApplicationVersionCode(this)));
        params.put("simCardName", SimCardHelper.getSimCardOperatorNames(this));
        // The request is fire-and-forget: the reply is ignored, errors are only printed, and
        // Volley's default retry policy applies.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConstants.CONNECTED_TO_SERVER_REPORT(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        MainApplication.getRequestQueue().add(stringRequest);
    }


    @Override
    protected void onDestroy() {
        // Another unregister happens in reportNotConnectedEventAndGetNewServer, which sets the
        // field to null, so the null check here avoids unregistering twice.
        super.onDestroy();
        // Registered on the ad-server path only, and let go early where it restores the last server.
        if (v2rayBroadCastReceiver != null) {
            unregisterReceiver(v2rayBroadCastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored, so the splash can only be left through the flow itself or by
        // ending the process.
        ;
    }

    /**
     * With isNeedNewServer true, the reply's server list replaces the ad-server list and the
     * tunnel is started again. With false, the ad server is given up and ads load, after restoring
     * the last server if one was stopped.
     */
    private void reportNotConnectedEventAndGetNewServer(boolean isNeedNewServer) {
        UserInsertRequest userInsertRequest = UserInsertManager.getUserInsertRequest(this);
        NetworkDetails networkDetails = NetworkHelper.getNetworkDetails(this);
        final Map<String, String> params = new HashMap<>();
        params.put("AndroidId", userInsertRequest.getAndroidId());
        params.put("CellphoneBrand", userInsertRequest.getCellphoneBrand());
        params.put("CellphoneModel", userInsertRequest.getCellphoneModel());
        params.put("InstallationSource", userInsertRequest.getInstallationSource());
        params.put("Locale", userInsertRequest.getLocale());
        params.put("PackageName", userInsertRequest.getPackageName());
        params.put("ApplicationVersionCode", userInsertRequest.getApplicationVersionCode() + "");
        params.put("IsIranian", String.valueOf(ShitCountrySaver.isCurrentUserInShitCountry(this)));
        params.put("runCount", String.valueOf(RunCountHelper.getRunCount(this)));
        params.put("Oprtr", networkDetails.getOperator());
        params.put("Isp", networkDetails.getIsp());
        params.put("sh", networkDetails.getCountry());
        params.put("UserId", String.valueOf(UserSessionHelper.getUserId(this)));
        // Hash, id and tag all come from entry 0, the server that just failed. On the give-up path
        // that entry is still the last one tried.
        params.put("ConnectionRequestGroupHash", adServerConnectionRequests.get(0).getHash());
        params.put("ConnectionRequestId", String.valueOf(adServerConnectionRequests.get(0).getConnectionRequestId()));
        params.put("ShouldTryNextServer", String.valueOf(isNeedNewServer));
        params.put("LocaleCountryCode", String.valueOf(userInsertRequest.getLocaleCountryCode()));
        params.put("CountryCode", String.valueOf(userInsertRequest.getCountryCode()));
        params.put("SimCardName", String.valueOf(userInsertRequest.getSimCardName()));
        params.put("Tag", adServerConnectionRequests.get(0).getTag());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConstants.CAN_NOT_CONNECT_TO_AD_SERVER_REPORT(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CanNotConnectToServerReportResponse canNotConnectToAdServerReportResponse = new Gson().fromJson(response, CanNotConnectToServerReportResponse.class);
                // User id and hash are refreshed from every report response. An empty body has
                // neither.
                if (canNotConnectToAdServerReportResponse != null) {
                    UserSessionHelper.saveUserData(SplashActivity.this, canNotConnectToAdServerReportResponse.getUserId(), canNotConnectToAdServerReportResponse.getUserHash());
                }
                if (isNeedNewServer) {
                    ArrayList<ConnectionRequest> newServers = canNotConnectToAdServerReportResponse == null ? null : canNotConnectToAdServerReportResponse.getConnectionRequests();
                    // With no new server to try, the ad server is given up as after the last try;
                    // the failed request stays first for that report.
                    if (newServers == null || newServers.size() == 0) {
                        onForeignConnectionFailed();
                        return;
                    }
                    adServerConnectionRequests = newServers;
                    // The new list's first entry is started directly, since the receiver and
                    // VpnStateHandler listener from onGetDataFinished are still in place. Its
                    // onConnected runs checkTraffic again with a fresh check count.
                    V2rayController.StartV2ray(
                            getApplicationContext(),
                            getString(R.string.app_name),
                            getConfigContent(),
                            BlockedPackageNamesHelper.getBlockedPackageNamesAdServer(SplashActivity.this));
                    VpnStateHandler.onStartVpnCalled();
                } else {
                    if (isDisconnectedForAdServer) {
                        try {
                            // The receiver is unregistered before reconnecting the last server, so
                            // its state broadcasts no longer reach VpnStateHandler. A failed
                            // unregister is only printed.
                            unregisterReceiver(v2rayBroadCastReceiver);
                            v2rayBroadCastReceiver = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The splash ad loads 1 s after the reconnect starts; on this path that
                        // load is the only ad step.
                        MainApplication.connectToLastServer();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadAdmobAds(false);
                            }
                        }, 1000);
                    } else {
                        loadAdmobAds(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // If the request for a new server fails, the user gets the retry dialog, which
                // sends the same report again. No attempt is counted for the failed request
                // itself.
                if (isNeedNewServer) {
                    DialogLauncher.popInternetAlertUp(SplashActivity.this, new OnRetryRequestedListener() {
                        @Override
                        public void onRetryRequested() {
                            reportNotConnectedEventAndGetNewServer(isNeedNewServer);
                        }
                    });
                } else {
                    // If the give-up report fails, recovery runs exactly as after a successful
                    // reply, so the user is not stuck without a tunnel or ads.
                    if (isDisconnectedForAdServer) {
                        try {
                            unregisterReceiver(v2rayBroadCastReceiver);
                            v2rayBroadCastReceiver = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MainApplication.connectToLastServer();
                        MainApplication.doWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                loadAdmobAds(false);
                            }
                        }, 1000);
                    } else {
                        loadAdmobAds(false);
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        MainApplication.getRequestQueue().add(stringRequest);
    }
}
