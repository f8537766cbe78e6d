/*
 * Robolectric tests that drive the main screen through its jobs: connecting, a failed connection
 * that moves on to the next server, disconnecting, startup dialogs, the top buttons and the
 * traffic-check step panel. Most tests reach MainActivity by setting up SplashActivity and waiting
 * for it to start the next screen. They then check the V2ray connection state, which activities
 * were started and which requests the test backend received. The backend, waitFor, idle, startedBy
 * and the application object come from AppTestBase.
 */
package vpn.secure.tehran.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;
import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Dialog.DialogLauncher;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.ReviewRunIndexesHelper;
import vpn.secure.tehran.Saver.RunCountHelper;
import vpn.secure.tehran.Saver.UserSessionHelper;

public class MainActivityJobsTest extends AppTestBase {

    /**
     * A fresh splash runs on each call, so calling it again in one test yields a new main screen
     * and, going by RunCountHelper, a new run.
     */
    private MainActivity main() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return startedBy(splash, MainActivity.class);
    }

    private void tap(MainActivity main) {
        main.findViewById(R.id.rltConnectionButton).performClick();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void waitForStart(Activity screen) {
        waitFor("a started screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
    }

    /**
     * One /GetIpDetails request is made per traffic check, so this number counts checks.
     */
    private int ipChecks() {
        return backend.requests("/GetIpDetails").size();
    }

    /** The first tap shows the BC ad the splash preloaded; the second connects. */
    private MainActivity connected() {
        MainActivity main = main();
        tap(main);
        // The state still reads DISCONNECTED after the first tap, which shows that tap went to the
        // ad and did not start a connection.
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        tap(main);
        waitForStart(main);
        return main;
    }

    /** The highlighted box of the traffic-check step panel. */
    private int step(MainActivity main) {
        idle(100);
        RecyclerView steps = main.findViewById(R.id.recyclerView);
        int i = 0;
        // Steps through adapter positions until a row's background equals the highlight colour, so
        // the returned index is the current step. The loop relies on one visible row carrying that
        // colour.
        while (((ColorDrawable) steps.findViewHolderForAdapterPosition(i).itemView.getBackground()).getColor() != Color.parseColor("#FFB300")) {
            i++;
        }
        return i;
    }

    private void confirm(Activity screen, int title) {
        // Takes the most recent dialog, checks its title against the given string resource and
        // presses its positive card, so calls must follow the order in which the dialogs appear.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(title), ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        dialog.findViewById(R.id.crdPositive).performClick();
    }

    @Test
    public void connectChecksTheIpReportsAndOpensTheConnectedScreen() {
        MainActivity main = connected();

        startedBy(main, AcActivity.class);
        assertEquals(main.getString(R.string.status_connected), text(main, R.id.txtConnectionStatus));
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        // Exactly one ip check means the first check passed.
        assertEquals(1, ipChecks());
        waitFor("report", () -> backend.requests("/ConnectedToServerReport").size() == 1);
        assertEquals("1", backend.requests("/ConnectedToServerReport").get(0).get("serverId"));
    }

    @Test
    public void failedCheckReportsTheServerAndConnectsToTheNextOne() {
        // After this restart the checks against the first offered server fail, as the failure
        // report for tag "fr-1" below shows.
        restartBackend(true);
        MainActivity main = main();
        assertEquals("France #3", text(main, R.id.txtServerLocation));
        tap(main);
        tap(main);

        waitFor("report", () -> backend.requests("/CanNotConnectToServerReport").size() == 1);
        Map<String, String> report = backend.requests("/CanNotConnectToServerReport").get(0);
        assertEquals("fr-1", report.get("Tag"));
        waitForStart(main);
        assertEquals("Germany #1", text(main, R.id.txtServerLocation));
        // three failed checks, one passed
        assertEquals(4, ipChecks());
        startedBy(main, AcActivity.class);
        // The connected report's key is lowercase "tag", while the failure report above uses
        // "Tag", so each lookup uses its own endpoint's key.
        assertEquals("de-1", backend.requests("/ConnectedToServerReport").get(0).get("tag"));
    }

    @Test
    public void disconnectConfirmsStopsAndOpensTheDisconnectedScreen() {
        MainActivity main = connected();
        // Removes the AcActivity start left over from connecting, so waitForStart below sees only
        // the start caused by the disconnect.
        shadowOf(main).getNextStartedActivity();

        tap(main);
        confirm(main, R.string.disconnect);
        waitForStart(main);

        startedBy(main, AdActivity.class);
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        assertEquals(main.getString(R.string.status_disconnected), text(main, R.id.txtConnectionStatus));
        assertNull(MainApplication.connectionRequest);
    }

    @Test
    public void disconnectConfirmedWhileTheAdLoadsInTheBackgroundStillDisconnects() {
        MainActivity main = connected();
        shadowOf(main).getNextStartedActivity();

        tap(main);
        confirm(main, R.string.disconnect);
        // Going to the background right after confirming leaves the ad screen unstarted; the test
        // checks that the disconnect still happens and that no activity was started.
        goToBackground();
        idle(1000);

        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        assertNull(MainApplication.connectionRequest);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void emptyIpCheckAndReportAnswersEndInServerNotFound() throws Exception {
        List<String> asked = emptyAnswersAfterGetServers();
        MainActivity main = main();
        tap(main);
        tap(main);

        waitFor("report", () -> asked.contains("/CanNotConnectToServerReport"));
        idle(1000);
        // The exact order shows three ip checks and no connected report before the failure report;
        // the idle(1000) above gives any late request time to appear in the list.
        assertEquals(List.of("/GetIpDetails", "/GetIpDetails", "/GetIpDetails", "/CanNotConnectToServerReport"), asked);
        // A non-zero user id shows that the startup requests made before the empty answers still
        // succeeded.
        assertNotEquals(0, UserSessionHelper.getUserId(application));
        confirm(main, R.string.server_not_found_title);
    }

    @Test
    public void startUpShowsUpdateRateOrShareDialogWhenItsRuleHolds() {
        // A final version code of 2 is above the installed code, so the first main screen asks for
        // an update. A code of 1 later turns the update dialog off, so the installed code is 1.
        backend.settings().getAsJsonObject("update").addProperty("finalVersionCode", 2);
        // The review indexes 1 and 2 only matter once the update dialog no longer shows, which
        // happens on the second run.
        backend.settings().add("reviewRunIndexes", JsonParser.parseString("[1, 2]"));
        String store = "market://details?id=vpn.secure.tehran";

        MainActivity main = main();
        confirm(main, R.string.update_title);
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());

        backend.settings().getAsJsonObject("update").addProperty("finalVersionCode", 1);
        main = main();
        confirm(main, R.string.cdf_title);
        confirm(main, R.string.cdf_title);
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());

        // The third run is neither a review index nor an update case, so no dialog is showing.
        main();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Six increments lift the count from 3 to 9, so the next main screen is the tenth run, and
        // the share dialog shows every tenth run.
        for (int run = 3; run < 9; run++) {
            RunCountHelper.increaseRunCount(application);
        }
        main = main();
        confirm(main, R.string.share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must equal the backend's directLink setting.
        assertEquals(backend.settings().get("directLink").getAsString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void buttonsOpenFaqShareMyIpAndPrivacyPolicy() {
        MainActivity main = main();

        main.findViewById(R.id.imgFaq).performClick();
        startedBy(main, FaqActivity.class);
        main.findViewById(R.id.imgShare).performClick();
        startedBy(main, ShareActivity.class);
        main.findViewById(R.id.imgIp).performClick();
        startedBy(main, IpActivity.class);
        main.findViewById(R.id.imgPrivacyPolicy).performClick();
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The privacy policy button opens the backend's ipCheckUrl as an ACTION_VIEW intent.
        assertEquals(backend.settings().get("ipCheckUrl").getAsString(), policy.getDataString());
    }

    @Test
    public void trafficCheckStepCountsFailedAttemptsAndRefillsOnTheNextConnect() {
        // frames only when the test moves the clock, so running animations don't race it ahead
        ShadowChoreographer.setPaused(true);
        restartBackend(true);
        MainActivity main = main();
        tap(main);
        tap(main);
        waitFor("1st check", () -> ipChecks() == 1);
        assertEquals(0, step(main));
        waitFor("2nd check", () -> ipChecks() == 2);
        assertEquals(1, step(main));

        // a tap while checking cancels the check
        tap(main);
        // Advances 5 s on the test clock and then expects still only two checks, showing the tap
        // stopped the check rather than pausing it.
        long end = SystemClock.uptimeMillis() + 5000;
        waitFor("5 s", () -> SystemClock.uptimeMillis() > end);
        assertEquals(2, ipChecks());
        assertEquals(main.getString(R.string.status_disconnected), text(main, R.id.txtConnectionStatus));

        tap(main);
        waitFor("3rd check", () -> ipChecks() == 3);
        // The panel starts again from 0 on the new connect and reaches 2 by the fifth check, after
        // which the server is reported and no sixth check runs.
        assertEquals(0, step(main));
        waitFor("5th check", () -> ipChecks() == 5);
        assertEquals(2, step(main));
        waitFor("report", () -> backend.requests("/CanNotConnectToServerReport").size() == 1);
        assertEquals(5, ipChecks());
    }

    @Test
    public void shareDialogEveryTenthRunOrEleventhOnAcActivityAndReviewOnItsRunIndexes() {
        ReviewRunIndexesHelper.saveReviewRunIndexes(application, new ArrayList<>(List.of(3, 11)));
        Activity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        Activity ac = Robolectric.buildActivity(AcActivity.class).setup().get();

        for (int run = 0; run <= 22; run++) {
            // Share shows on every tenth run for FaqActivity but every eleventh for AcActivity.
            // For example, run 20 is true only for faq and run 22 only for ac, and run 0 is
            // excluded by run > 0.
            assertEquals("run " + run, run > 0 && run % 10 == 0, DialogLauncher.canShowShareDialog(faq));
            assertEquals("run " + run, run > 0 && run % 11 == 0, DialogLauncher.canShowShareDialog(ac));
            // A review is asked only on the saved indexes 3 and 11; no other run from 0 to 22
            // matches.
            assertEquals("run " + run, run == 3 || run == 11, DialogLauncher.popCommentDialogUp(faq));
            RunCountHelper.increaseRunCount(application);
        }
    }
}
