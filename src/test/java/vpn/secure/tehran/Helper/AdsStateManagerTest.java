/*
 * Checks whether AdsStateManager lets an ad go on after the app was in the background.
 * onBeforeShowingAd starts a round, and onAfterShowingAd reports whether the background time since
 * then stayed within the timeout saved through BackgroundTimeoutHelper.
 */
package vpn.secure.tehran.Helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import vpn.secure.tehran.Activity.FaqActivity;
import vpn.secure.tehran.AppTestBase;
import vpn.secure.tehran.Saver.BackgroundTimeoutHelper;

public class AdsStateManagerTest extends AppTestBase {

    @Test
    public void adCanGoOnUnlessTheAppStayedInTheBackgroundLongerThanTheTimeout() {
        BackgroundTimeoutHelper.saveAdInBackgroundTimeout(application, 30000);
        ActivityController<FaqActivity> screen = Robolectric.buildActivity(FaqActivity.class).setup();

        AdsStateManager.onBeforeShowingAd();
        screen.pause().stop();
        // 20000 stays under the 30000 timeout saved above, so the ad may go on.
        idle(20000);
        screen.restart().resume();
        assertTrue(AdsStateManager.onAfterShowingAd());

        AdsStateManager.onBeforeShowingAd();
        screen.pause().stop();
        // 31000 passes the timeout, so the answer is false while the app is still stopped and
        // stays false after it resumes.
        idle(31000);
        assertFalse(AdsStateManager.onAfterShowingAd());
        screen.restart().resume();
        assertFalse(AdsStateManager.onAfterShowingAd());

        // time in the background before the ad no longer counts
        AdsStateManager.onBeforeShowingAd();
        assertTrue(AdsStateManager.onAfterShowingAd());
    }
}
