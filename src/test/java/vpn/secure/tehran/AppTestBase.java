package vpn.secure.tehran;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import dev.dev7.lib.v2ray.V2rayController;
import vpn.secure.tehran.Ads.AdhAc;
import vpn.secure.tehran.Ads.AdhAd;
import vpn.secure.tehran.Ads.AdhBc;
import vpn.secure.tehran.Ads.AdhSp;
import vpn.secure.tehran.Ads.OnAdClosedListener;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.BackendResistance.BackendResistanceHelper;
import vpn.secure.tehran.Helper.AdServerConnectionHelper;
import vpn.secure.tehran.Helper.AppStateManager;
import vpn.secure.tehran.Manager.AdServerLauncher;
import vpn.secure.tehran.Manager.VpnStateHandler;
import vpn.secure.tehran.Model.BackendResistance;

/**
 * Starts the backend stand-in on a free port of this machine and points the app at it through
 * the saved BackendResistance, as the app does itself; resets what the app keeps in static fields
 * (the JVM outlives one test), gives the device an ANDROID_ID and grants the VPN permission.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application application;
    protected BackendServer backend;
    private HttpServer emptyAnswers;

    @Before
    public void startBackend() {
        application = RuntimeEnvironment.getApplication();
        backend = BackendServer.start(0, false);
        pointAppAt(backend);
        ShadowVpnService.setPrepareResult(null);
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        V2rayController.StopV2ray(application);
        VpnStateHandler.initialize(null, null);
        VpnStateHandler.onDisconnected(false);
        AdServerConnectionHelper.onDisconnectedToAdServer();
        AdServerLauncher.setChosenServer(null);
        AdServerLauncher.setAdServerConnectionRequests(null);
        MainApplication.connectionRequest = null;
        // activities of earlier tests are never stopped
        goToBackground();
        OnAdClosedListener none = new OnAdClosedListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToShow() {
            }
        };
        AdhAc.setAdmobListener(null, null);
        AdhAc.show(null, none);
        AdhAd.setAdmobListener(null, null);
        AdhAd.show(null, none);
        AdhBc.setAdmobListener(null, null);
        AdhBc.show(null, none);
        AdhSp.invalidateCache();
        shadowOf(application).clearBroadcastIntents();
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (emptyAnswers != null) {
            emptyAnswers.stop(0);
        }
    }

    /** Stops every started activity, as when the user leaves the app. */
    protected void goToBackground() {
        while (!AppStateManager.isInBackground()) {
            new AppStateManager().onActivityStopped(null);
        }
    }

    /**
     * From the next GetServers on, the backend hands out as its new address (BackendResistance) a
     * server on this machine that answers every request with an empty body; returns the paths
     * that server is asked for.
     */
    protected List<String> emptyAnswersAfterGetServers() throws IOException {
        List<String> paths = new CopyOnWriteArrayList<>();
        emptyAnswers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        emptyAnswers.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        emptyAnswers.start();
        String address = "http://localhost:" + emptyAnswers.getAddress().getPort() + "/";
        backend.settings().getAsJsonObject("backendResistance").addProperty("baseUrl", address);
        return paths;
    }

    /** Restarts the backend, e.g. with the failing server first. */
    protected void restartBackend(boolean failingServerFirst) {
        backend.stop();
        backend = BackendServer.start(0, failingServerFirst);
        pointAppAt(backend);
    }

    private void pointAppAt(BackendServer server) {
        BackendResistance resistance = new BackendResistance();
        resistance.setBaseUrl(server.baseUrl());
        BackendResistanceHelper.setBackendResistances(application, resistance);
    }

    /** Runs the main looper, in virtual and real time, until the condition holds (at most 30 s). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity the given one started, created and shown. */
    protected <T extends Activity> T startedBy(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("no started activity", intent != null);
        assertTrue("started " + intent.getComponent(), type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
