/*
 * Builds VpnActivity from a single Finland server whose config is encoded JSON with an empty
 * outbounds list, taps connect, and checks that V2ray reports connected.
 */
package vpn.secure.tehran.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Model.Server;
import vpn.secure.tehran.R;

public class VpnActivityTest extends AppTestBase {

    @Test
    public void connectTapStartsV2rayThroughTheNativeCall() throws Exception {
        Server server = new Server();
        server.setCountry("Finland");
        server.setOvpnFileBody(backend.encode("{\"outbounds\":[]}"));
        ConnectionRequest request = new ConnectionRequest();
        request.setServer(server);
        ArrayList<ConnectionRequest> requests = new ArrayList<>();
        requests.add(request);
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class,
                new Intent(application, VpnActivity.class).putExtra("ACR", requests)).setup().get();

        activity.findViewById(R.id.rltConnectionButton).performClick();
        // Half a second of looper time lets the start finish before the broadcasts are read.
        idle(500);

        List<Object> states = new ArrayList<>();
        // Collects the state extra of every broadcast in order. The list must be exactly
        // CONNECTING then CONNECTED, so any other broadcast fails the test.
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            states.add(intent.getSerializableExtra("CONNECTION_STATE_EXTRA"));
        }
        assertEquals(List.of(V2rayConstants.CONNECTION_STATES.CONNECTING, V2rayConstants.CONNECTION_STATES.CONNECTED), states);
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
    }
}
