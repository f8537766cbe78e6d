/*
 * Checks the screens that fetch and show network details, meaning address, location and ISP, from
 * the test backend. It also covers the backend-address update that AcActivity triggers, the
 * country record AdActivity keeps, and the FAQ and share screens with their back buttons.
 * showsDetails builds a screen, waits until the location fills in, and then checks the IP and ISP
 * lines against the backend's fixed answer.
 */
package vpn.secure.tehran.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.BackendResistance.BackendResistanceHelper;
import vpn.secure.tehran.Network.IpApiCaller;
import vpn.secure.tehran.R;
import vpn.secure.tehran.Saver.AppSettingHelper;
import vpn.secure.tehran.Saver.ShitCountrySaver;

public class ScreensTest extends AppTestBase {

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private <T extends Activity> T showsDetails(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // The details arrive asynchronously, so the looper runs until the location shows. The
        // expected IP is the loopback address because the backend runs on this machine.
        waitFor("details", () -> text(activity, R.id.txtLocationName).equals("Germany"));
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), text(activity, R.id.txtIp));
        assertEquals("Isp : Example Hosting , Example Hosting GmbH", text(activity, R.id.txtIsp));
        return activity;
    }

    /**
     * Tests that skip the splash call this so that the details lookup asks the test backend.
     */
    private void saveNetworkDetailsUrls() {
        IpApiCaller.setNetworkDetailsUrls(application, new ArrayList<>(List.of(backend.baseUrl() + "NetworkDetails")));
    }

    @Test
    public void acActivityShowsDetailsAndSavesBackendResistance() {
        // Running the splash first lets it fetch settings from the backend before the backend is
        // changed.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("splash", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // This is changed after the splash, so only the later request sees it. The wait below
        // expects "{base}" to come back replaced by the backend's own base URL.
        backend.settings().getAsJsonObject("backendResistance").addProperty("baseUrl", "{base}v2/");

        showsDetails(AcActivity.class);

        waitFor("resistance", () -> (backend.baseUrl() + "v2/").equals(BackendResistanceHelper.getBackendResistance(application).getBaseUrl()));
        // One BackendResistance request means AcActivity fetched and saved the new address exactly
        // once.
        assertEquals(1, backend.requests("/BackendResistance").size());
    }

    @Test
    public void adActivityRecordsOnlyAFlaggedCountry() {
        saveNetworkDetailsUrls();
        // The details answer reports Germany, so with only IR flagged nothing is recorded. Adding
        // DE below makes the same answer record DE and mark the user.
        ShitCountrySaver.saveShitCountries(application, new ArrayList<>(List.of("IR")));
        showsDetails(AdActivity.class);
        assertEquals("", ShitCountrySaver.getRealUserCountryCode(application));
        assertFalse(ShitCountrySaver.isCurrentUserInShitCountry(application));

        ShitCountrySaver.saveShitCountries(application, new ArrayList<>(List.of("IR", "DE")));
        showsDetails(AdActivity.class);
        assertEquals("DE", ShitCountrySaver.getRealUserCountryCode(application));
        assertTrue(ShitCountrySaver.isCurrentUserInShitCountry(application));
    }

    @Test
    public void faqShareAndIpScreensShowTheirContentAndBackFinishes() {
        saveNetworkDetailsUrls();
        String link = backend.settings().get("directLink").getAsString();
        AppSettingHelper.saveDirectLink(application, link);
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        IpActivity ip = showsDetails(IpActivity.class);
        assertEquals(faq.getString(R.string.faq_text), text(faq, R.id.txtFaq));
        assertEquals(share.getString(R.string.share_screen_message), text(share, R.id.txtShareMessage));

        // Tapping the call to action starts a chooser that wraps an ACTION_SEND whose text is the
        // saved direct link.
        share.findViewById(R.id.txtShareCta).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

        // Each of the three screens must be finishing after its back image is tapped.
        for (Activity activity : List.of(faq, share, ip)) {
            activity.findViewById(R.id.imgBack).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
