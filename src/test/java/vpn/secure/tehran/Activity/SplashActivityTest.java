/*
 * Runs the splash screen without the shared base, so no backend is started, and checks the app
 * name and that the first splash message gets typed into the message view.
 */
package vpn.secure.tehran.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import vpn.secure.tehran.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsAppNameAndTypesTheFirstSplashMessage() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // For a 10-character message the looper below runs 500 + 150 × 11 = 2150 ms. The extra
        // character's time is slack past the last letter, and contains allows other text around
        // the message.
        String firstMessage = activity.getResources().getStringArray(R.array.splash_messages)[0];

        // 500 ms before the start, then 150 ms per character
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 + 150L * (firstMessage.length() + 1)));

        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.txtAppName)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.message_text_view)).getText().toString().contains(firstMessage));
    }
}
