/*
 * Verifies how VpnStateHandler passes state strings to the registered screen and listener. Each
 * call is recorded in one shared log as S or L plus +, ~ or -, so a single string asserts both
 * which targets were reached and in what order.
 */
package vpn.secure.tehran.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vpn.secure.tehran.Interface.OnVpnStateChangeListener;
import vpn.secure.tehran.Interface.VpnStateScreen;

public class VpnStateHandlerTest {

    private final StringBuilder log = new StringBuilder();

    /**
     * Returns the calls logged since the last check and clears the log, so each assertion sees
     * only the calls of one step.
     */
    private String calls() {
        String calls = log.toString();
        log.setLength(0);
        return calls;
    }

    @Test
    public void updateStateReachesTheScreenAndTheListener() {
        OnVpnStateChangeListener listener = new OnVpnStateChangeListener() {
            public void onConnected() {
                log.append("L+");
            }

            public void onConnecting() {
                log.append("L~");
            }

            public void onDisconnected() {
                log.append("L-");
            }
        };
        VpnStateHandler.initialize(new VpnStateScreen() {
            public void onConnected(boolean animate) {
                log.append("S+");
            }

            public void onConnecting() {
                log.append("S~");
            }

            public void onDisconnected(boolean animate) {
                log.append("S-" + animate);
            }
        }, listener);

        // CONNECTING goes to the screen first, then to the listener.
        VpnStateHandler.updateState("CONNECTING");
        assertEquals("S~L~", calls());
        // the screen turns connected only once the traffic check passes
        VpnStateHandler.updateState("CONNECTED");
        assertEquals("L+", calls());
        VpnStateHandler.onConnected(true);
        assertEquals("S+", calls());
        assertTrue(VpnStateHandler.isVpnConnected());
        VpnStateHandler.updateState("DISCONNECTED");
        // On disconnect the screen is told first, with animate true, and the connected flag
        // clears.
        assertEquals("S-trueL-", calls());
        assertFalse(VpnStateHandler.isVpnConnected());

        // the splash has no screen
        VpnStateHandler.initialize(listener);
        VpnStateHandler.updateState("CONNECTING");
        assertEquals("L~", calls());
    }
}
