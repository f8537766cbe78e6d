package vpn.secure.tehran.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Model.Server;
import vpn.secure.tehran.R;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {

    @Test
    public void connectTapStartsV2rayThroughTheNativeCall() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        BackendServer backend = BackendServer.start(0, false);
        Server server = new Server();
        server.setCountry("Finland");
        server.setOvpnFileBody(backend.encode("{\"outbounds\":[]}"));
        backend.stop();
        ConnectionRequest request = new ConnectionRequest();
        request.setServer(server);
        ArrayList<ConnectionRequest> requests = new ArrayList<>();
        requests.add(request);
        ShadowVpnService.setPrepareResult(null);
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class,
                new Intent(application, VpnActivity.class).putExtra("ACR", requests)).setup().get();

        activity.findViewById(R.id.rltConnectionButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        List<Object> states = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            states.add(intent.getSerializableExtra("CONNECTION_STATE_EXTRA"));
        }
        assertEquals(List.of(V2rayConstants.CONNECTION_STATES.CONNECTING, V2rayConstants.CONNECTION_STATES.CONNECTED), states);
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
    }
}
