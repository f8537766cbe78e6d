/*
 * Checks the two gates of AdServerChecker. areThePrerequisitesAvailable needs foreign ad loading
 * enabled and VPN permission, while canStopForAdServer also needs a started V2Ray connection, a
 * MainApplication.connectionRequest and disconnect-on-splash allowed. The test starts with every
 * condition met, then removes one at a time and restores it before the next, so each false result
 * traces to a single cause.
 */
package vpn.secure.tehran.Manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;

import dev.dev7.lib.v2ray.V2rayController;
import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Saver.TrafficSettingsHelper;

public class AdServerCheckerTest extends AppTestBase {

    /**
     * Starts V2Ray with an empty JSON config and idles 500 so its state is settled before
     * canStopForAdServer reads it.
     */
    private void connect() {
        V2rayController.StartV2ray(application, "test", "{}", new ArrayList<>());
        idle(500);
    }

    @Test
    public void stopsForTheAdServerOnlyWhenEveryConditionHolds() {
        TrafficSettingsHelper.saveIsForeignAdLoadEnable(application, true);
        TrafficSettingsHelper.saveIsDisconnectOnSplashAllowed(application, true);
        MainApplication.connectionRequest = new ConnectionRequest();
        assertTrue(AdServerChecker.areThePrerequisitesAvailable(application));
        assertFalse("V2Ray not connected", AdServerChecker.canStopForAdServer(application));
        connect();
        assertTrue(AdServerChecker.canStopForAdServer(application));

        MainApplication.connectionRequest = null;
        assertFalse("no last server", AdServerChecker.canStopForAdServer(application));
        MainApplication.connectionRequest = new ConnectionRequest();

        TrafficSettingsHelper.saveIsDisconnectOnSplashAllowed(application, false);
        assertFalse("disconnect on splash not allowed", AdServerChecker.canStopForAdServer(application));
        TrafficSettingsHelper.saveIsDisconnectOnSplashAllowed(application, true);

        // A non-null prepare result means VpnService.prepare still asks for user consent, so there
        // is no VPN permission; null below gives the permission back.
        ShadowVpnService.setPrepareResult(new Intent());
        assertFalse("no VPN permission", AdServerChecker.areThePrerequisitesAvailable(application));
        assertFalse(AdServerChecker.canStopForAdServer(application));
        ShadowVpnService.setPrepareResult(null);

        TrafficSettingsHelper.saveIsForeignAdLoadEnable(application, false);
        assertFalse("foreign ad load off", AdServerChecker.areThePrerequisitesAvailable(application));
        assertFalse(AdServerChecker.canStopForAdServer(application));
    }
}
