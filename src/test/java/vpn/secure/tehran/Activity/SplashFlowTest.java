/*
 * Drives SplashActivity against the test backend through its branches. These are the ad-server
 * path, where the connection to an ad server is checked by an IP lookup and reported before
 * MainActivity opens, and the fall-back when ad servers fail. They also include the no-internet
 * alert, the server-not-found alert for empty or non-JSON answers, and the forced-update dialog.
 * runToMainActivity tells which ad unit was loaded by reading AdhSp's private static holder
 * through reflection: "f1" after an ad-server connection, "splash" otherwise.
 */
package vpn.secure.tehran.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import vpn.secure.tehran.Ads.AdhSp;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.BackendResistance.BackendResistanceHelper;
import vpn.secure.tehran.Helper.AdServerConnectionHelper;
import vpn.secure.tehran.Model.BackendResistance;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Model.Server;
import vpn.secure.tehran.Model.UpdateDetails;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.UpdateDetailsHelper;
import vpn.secure.tehran.Saver.UserSessionHelper;

public class SplashFlowTest extends AppTestBase {

    /**
     * Pass null as the owner to read a static field, as is done for AdhSp's holder.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString();
    }

    private void runToMainActivity(String adUnit) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        startedBy(splash, MainActivity.class);
        Object holder = field(AdhSp.class, null, "holder");
        assertEquals(adUnit, field(holder.getClass(), holder, "unitId"));
        // Each flow using this helper ends with V2ray connected, either to an ad server or to the
        // server restored from before.
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
    }

    /**
     * The restart drops earlier settings changes, so the ad-server path is switched on again
     * afterwards. The ".invalid" host never resolves, so the first ad server cannot be reached.
     */
    private void failFirstAdServer() throws Exception {
        restartBackend(true);
        backend.data().getAsJsonArray("adServers").get(0).getAsJsonObject().addProperty("ip", "unreachable.invalid");
        backend.settings().addProperty("isForeignAdLoadEnable", true);
    }

    /**
     * Waits for exactly one connected report and checks the app marked itself connected to an ad
     * server before returning the report's fields.
     */
    private Map<String, String> connectedReport() {
        waitFor("connected report", () -> backend.requests("/ConnectedToServerReport").size() == 1);
        assertTrue(AdServerConnectionHelper.isConnectedToAdServer());
        return backend.requests("/ConnectedToServerReport").get(0);
    }

    @Test
    public void adServerPathChecksTheAdServersIpThenShowsF1AndOpensMainActivity() throws Exception {
        backend.settings().addProperty("isForeignAdLoadEnable", true);

        runToMainActivity("test-admob-unit-f1");

        // A single GetIpDetails call means the first ad server, id 101 with tag ad-us-1, passed on
        // the first attempt.
        assertEquals(1, backend.requests("/GetIpDetails").size());
        Map<String, String> report = connectedReport();
        assertEquals("101", report.get("serverId"));
        assertEquals("ad-us-1", report.get("tag"));
    }

    @Test
    public void failedAdServerIsReportedAndTheNextOneStarted() throws Exception {
        failFirstAdServer();

        runToMainActivity("test-admob-unit-f1");

        // The failed first server is reported with ShouldTryNextServer true, and after three IP
        // lookups in all, the second server (id 102) is connected.
        List<Map<String, String>> reports = backend.requests("/CanNotConnectToAdServerReport");
        assertEquals(1, reports.size());
        assertEquals("ad-us-1", reports.get(0).get("Tag"));
        assertEquals("true", reports.get(0).get("ShouldTryNextServer"));
        assertEquals(3, backend.requests("/GetIpDetails").size());
        assertEquals("102", connectedReport().get("serverId"));
    }

    @Test
    public void lastFailedAdServerRestoresTheStoppedVpnAndShowsTheSplashAd() throws Exception {
        failFirstAdServer();
        // A try count of 1 makes the first failure the last one, so the report below carries
        // ShouldTryNextServer false.
        backend.settings().addProperty("adServerConnectTryCount", 1);
        // A server with an encoded empty config is set as the last connection and started before
        // the splash, so the splash meets a VPN that is already up.
        Server server = new Server();
        server.setOvpnFileBody(backend.encode("{}"));
        MainApplication.connectionRequest = new ConnectionRequest();
        MainApplication.connectionRequest.setServer(server);
        MainApplication.connectToLastServer();
        idle(500);

        runToMainActivity("test-admob-unit-splash");

        List<Map<String, String>> reports = backend.requests("/CanNotConnectToAdServerReport");
        assertEquals(1, reports.size());
        assertEquals("false", reports.get(0).get("ShouldTryNextServer"));
        // The VPN started above is up when the splash asks for servers, so GetServers carries
        // IsConnected true. No connected report is sent and no ad-server flag is set.
        assertEquals("true", backend.requests("/GetServers").get(0).get("IsConnected"));
        assertTrue(backend.requests("/ConnectedToServerReport").isEmpty());
        assertFalse(AdServerConnectionHelper.isConnectedToAdServer());
    }

    @Test
    public void emptyIpCheckAndReportAnswersGiveTheAdServerUpAndOpenMainActivity() throws Exception {
        backend.settings().addProperty("isForeignAdLoadEnable", true);
        // After GetServers the app is sent to a server that answers with empty bodies. The list
        // records the paths it was asked for.
        List<String> asked = emptyAnswersAfterGetServers();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        startedBy(splash, MainActivity.class);

        // Two empty IP answers and two empty report answers do not stop the splash, and a user id
        // other than 0 is still saved.
        assertEquals(List.of("/GetIpDetails", "/GetIpDetails", "/CanNotConnectToAdServerReport", "/CanNotConnectToAdServerReport"), asked);
        assertNotEquals(0, UserSessionHelper.getUserId(application));
    }

    @Test
    public void noInternetShowsTheAlertAndRetryGoesOnOnceOnline() {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored below, then cleared so the app sees
        // no connection.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.id_titl), title(alert));

        // Retrying while still offline shows a new alert, and no GetServers request goes out even
        // after a second of looper time.
        alert.findViewById(R.id.crdPositive).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(alert, again);
        assertTrue(again.isShowing());
        idle(1000);
        assertTrue(backend.requests("/GetServers").isEmpty());

        shadowOf(manager).setActiveNetworkInfo(online);
        again.findViewById(R.id.crdPositive).performClick();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(1, backend.requests("/GetServers").size());
        startedBy(splash, MainActivity.class);
    }

    /**
     * The dialog record is reset so the wait sees only this splash's dialog. The message labels
     * each assertion, and idling a second with no started activity shows that the alert halts the
     * flow.
     */
    private void assertServerNotFound(String why) {
        ShadowDialog.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(why, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(why, splash.getString(R.string.server_not_found_title), title(ShadowDialog.getLatestDialog()));
        idle(1000);
        assertNull(why, shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void emptyOrUnreadableAnswerShowsServerNotFound() throws Exception {
        // Each later case restarts the backend or reroutes the app, so earlier changes don't carry
        // over.
        backend.data().add("servers", new JsonArray());
        assertServerNotFound("no connection requests");

        restartBackend(false);
        backend.settings().addProperty("isForeignAdLoadEnable", true);
        backend.data().add("adServers", new JsonArray());
        assertServerNotFound("no ad servers while the ad-server path is on");

        // Port 0 picks a free port. This server answers every path with HTML, which cannot be read
        // as JSON.
        HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        html.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        html.start();
        BackendResistance resistance = new BackendResistance();
        resistance.setBaseUrl("http://localhost:" + html.getAddress().getPort() + "/");
        BackendResistanceHelper.setBackendResistances(application, resistance);
        try {
            assertServerNotFound("non-JSON answer");
        } finally {
            html.stop(0);
        }
    }

    @Test
    public void savedForcedUpdateStopsTheSplashWithNoWayOn() {
        // A saved update that is not forced still lets the splash go on to MainActivity. Marked
        // forced below, the same update brings up a dialog that cannot be cancelled and has no
        // negative button.
        UpdateDetailsHelper.saveUpdateDetails(application, new UpdateDetails(2, false));
        SplashActivity free = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("a newer, not forced update goes on", () -> shadowOf(free).peekNextStartedActivity() != null);

        startedBy(free, MainActivity.class);
        UpdateDetailsHelper.saveUpdateDetails(application, new UpdateDetails(2, true));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.update_title), title(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.findViewById(R.id.crdNegative).getVisibility());

        // The positive button opens an ACTION_VIEW intent and leaves the dialog up. Even after
        // three seconds and one GetServers call, no next screen starts.
        dialog.findViewById(R.id.crdPositive).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(dialog.isShowing());
        idle(3000);
        assertEquals(1, backend.requests("/GetServers").size());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
