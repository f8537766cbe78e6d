/*
 * Exercises VpnActivity against the test backend after a real splash run, building the screen from
 * the ACR list the splash passed to MainActivity. The connect helper taps twice, the first tap
 * only showing the preloaded BC ad, and then expects AcActivity, a connected V2ray and server 1.
 * Other tests cover disconnecting to AdActivity, a recreated screen, disconnecting in the
 * background, empty IP and report answers, the foreign ad load path, a failing traffic check and
 * the double back press.
 */
package vpn.secure.tehran.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import vpn.secure.tehran.Ads.AdhBc;
import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Manager.AdServerLauncher;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.TrafficSettingsHelper;
import vpn.secure.tehran.Saver.UserSessionHelper;

public class VpnActivityJobsTest extends AppTestBase {

    /**
     * The splash's ACR extra is reused, so the screen gets the same connection requests the
     * backend handed out.
     */
    private ActivityController<VpnActivity> vpnController() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = new Intent(application, VpnActivity.class)
                .putExtra("ACR", shadowOf(splash).getNextStartedActivity().getSerializableExtra("ACR"));
        return Robolectric.buildActivity(VpnActivity.class, intent).setup();
    }

    private VpnActivity vpnActivity() {
        return vpnController().get();
    }

    private String status(VpnActivity vpn) {
        return ((TextView) vpn.findViewById(R.id.txtConnectionStatus)).getText().toString();
    }

    /**
     * Checks that exactly one activity was started and that it has the given type.
     */
    private void next(VpnActivity vpn, Class<?> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(vpn).peekNextStartedActivity() != null);
        assertEquals(type.getName(), shadowOf(vpn).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(vpn).getNextStartedActivity());
    }

    /** The first tap shows the preloaded BC ad only; the second connects. */
    private void connect(VpnActivity vpn) {
        // Broadcasts are cleared so that connectedBroadcasts counts only this connection.
        shadowOf(application).clearBroadcastIntents();
        vpn.findViewById(R.id.rltConnectionButton).performClick();
        // After the first tap the ad is no longer ready and V2ray is still disconnected, so that
        // tap did nothing but show the ad.
        assertFalse(AdhBc.isAdReadyToShow());
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        vpn.findViewById(R.id.rltConnectionButton).performClick();
        next(vpn, AcActivity.class);
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        assertEquals(vpn.getString(R.string.status_connected), status(vpn));
        assertEquals(1, MainApplication.connectionRequest.getServer().getServerId());
    }

    /**
     * Counts the connection-state broadcasts whose state is CONNECTED. A hop to an ad server or to
     * a second server adds to the count.
     */
    private long connectedBroadcasts() {
        return shadowOf(application).getBroadcastIntents().stream()
                .filter(i -> i.getSerializableExtra("CONNECTION_STATE_EXTRA") == V2rayConstants.CONNECTION_STATES.CONNECTED).count();
    }

    /**
     * Dialogs holding txtItem3 are taken as progress dialogs, and index picks one of them in the
     * order they were shown.
     */
    private Dialog progressDialog(int index) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.txtItem3) != null)
                .skip(index).findFirst().orElse(null);
    }

    @Test
    public void connectOpensAcActivityAndDisconnectOpensAdActivity() {
        VpnActivity vpn = vpnActivity();

        connect(vpn);
        assertEquals(1, backend.requests("/GetIpDetails").size());
        assertEquals("1", backend.requests("/ConnectedToServerReport").get(0).get("serverId"));
        assertFalse(progressDialog(0).isShowing());

        // Tapping while connected asks for confirmation. The positive button disconnects and opens
        // AdActivity.
        vpn.findViewById(R.id.rltConnectionButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.crdPositive).performClick();
        next(vpn, AdActivity.class);
        assertFalse(progressDialog(1).isShowing());
        // Idling lets the disconnect finish before the state, the cleared request and the label
        // are checked.
        idle(100);
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        assertNull(MainApplication.connectionRequest);
        assertEquals(vpn.getString(R.string.status_disconnected), status(vpn));
    }

    @Test
    public void aRecreatedScreenChecksTheTrafficOnce() {
        ActivityController<VpnActivity> controller = vpnController();
        // Recreating the screen must not double the traffic check, so only one GetIpDetails call
        // is expected even after a second of idling.
        controller.recreate();

        connect(controller.get());
        idle(1000);
        assertEquals(1, backend.requests("/GetIpDetails").size());
    }

    @Test
    public void disconnectConfirmedWhileTheAdLoadsInTheBackgroundStillDisconnects() {
        VpnActivity vpn = vpnActivity();
        connect(vpn);

        vpn.findViewById(R.id.rltConnectionButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.crdPositive).performClick();
        // With the app in the background, V2ray still stops and the request clears, but no
        // AdActivity starts.
        goToBackground();
        idle(1000);
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        assertNull(MainApplication.connectionRequest);
        assertNull(shadowOf(vpn).getNextStartedActivity());
    }

    @Test
    public void emptyIpCheckAndReportAnswersEndInServerNotFound() throws Exception {
        List<String> asked = emptyAnswersAfterGetServers();
        VpnActivity vpn = vpnActivity();
        vpn.findViewById(R.id.rltConnectionButton).performClick();
        vpn.findViewById(R.id.rltConnectionButton).performClick();

        waitFor("report", () -> asked.contains("/CanNotConnectToServerReport"));
        idle(1000);
        // Three empty IP answers and then one report end with the server-not-found dialog.
        assertEquals(List.of("/GetIpDetails", "/GetIpDetails", "/GetIpDetails", "/CanNotConnectToServerReport"), asked);
        assertNotEquals(0, UserSessionHelper.getUserId(application));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(vpn.getString(R.string.server_not_found_title), ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void foreignAdLoadVisitsTheAdServerAndReturnsBeforeAcActivity() {
        VpnActivity vpn = vpnActivity();
        // The flag is saved after the screen is built, so it must be read at connect time for this
        // path to run.
        TrafficSettingsHelper.saveIsForeignAdLoadEnable(application, true);

        connect(vpn);
        // Three CONNECTED broadcasts come from the visit to the ad server plus the final
        // connection, and the launcher is inactive afterwards.
        assertEquals(3, connectedBroadcasts());
        assertFalse(AdServerLauncher.isActive());
        assertEquals(1, backend.requests("/GetIpDetails").size());
    }

    @Test
    public void failedTrafficCheckReportsTheServerAndConnectsToTheNext() {
        restartBackend(true);
        VpnActivity vpn = vpnActivity();

        connect(vpn);
        // The failing server uses up the try count of 3 before it is reported, and the next server
        // passes with one check, giving two CONNECTED broadcasts.
        assertEquals(3 + 1, backend.requests("/GetIpDetails").size());
        assertEquals("fr-1", backend.requests("/CanNotConnectToServerReport").get(0).get("Tag"));
        assertEquals("1", backend.requests("/ConnectedToServerReport").get(0).get("serverId"));
        assertEquals(2, connectedBroadcasts());
    }

    @Test
    public void backMustBePressedTwiceWithinTwoSecondsToExit() {
        VpnActivity vpn = vpnActivity();

        // The first press only shows the toast. Once the 2-second window passes, a press counts as
        // first again, and only the press right after it finishes the screen.
        vpn.onBackPressed();
        assertEquals(vpn.getString(R.string.double_back_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(vpn.isFinishing());
        idle(2000);
        vpn.onBackPressed();
        assertFalse(vpn.isFinishing());
        vpn.onBackPressed();
        assertTrue(vpn.isFinishing());
    }
}
