/*
 * Builds MainActivity from an intent whose "ACR" extra is a one-element list of connection
 * requests, then checks that the screen shows that server's label and the disconnected status.
 */
package vpn.secure.tehran.Activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.Model.ConnectionRequest;
import vpn.secure.tehran.Model.Server;
import vpn.secure.tehran.R;

public class MainActivityTest extends AppTestBase {

    @Test
    public void showsTheFirstServerAndTheDisconnectedStatus() {
        Server server = new Server();
        server.setServerId(7);
        server.setCountry("Germany");
        ConnectionRequest request = new ConnectionRequest();
        request.setServer(server);
        ArrayList<ConnectionRequest> requests = new ArrayList<>();
        requests.add(request);
        // The expected label "Germany #7" is built from the country and the server id 7 set above.
        Intent intent = new Intent(application, MainActivity.class).putExtra("ACR", requests);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("Germany #7", ((TextView) activity.findViewById(R.id.txtServerLocation)).getText().toString());
        assertEquals(activity.getString(R.string.status_disconnected), ((TextView) activity.findViewById(R.id.txtConnectionStatus)).getText().toString());
    }
}
