/*
 * Runs the splash against the test backend on its plain path and checks for one GetServers
 * request, the saved traffic check try count, and MainActivity started with the connection
 * requests under "ACR".
 */
package vpn.secure.tehran.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Saver.TrafficSettingsHelper;

public class SplashJobTest extends AppTestBase {

    @Test
    public void getsServersSavesSettingsAndOpensMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(1, backend.requests("/GetServers").size());
        // The value 3 is the try count from the backend's settings, saved by the splash.
        assertEquals(3, TrafficSettingsHelper.getTrafficCheckTryCount(application));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<ConnectionRequest> requests = (ArrayList<ConnectionRequest>) intent.getSerializableExtra("ACR");
        // The first request's title "Germany #1" comes from the backend's first server.
        assertEquals("Germany #1", requests.get(0).getServer().getTitle());
    }
}
