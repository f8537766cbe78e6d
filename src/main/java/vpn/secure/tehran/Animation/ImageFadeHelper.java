package vpn.secure.tehran.Animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a view out and back in, endlessly.
 */
public class ImageFadeHelper {

    private static final int DEFAULT_DURATION = 2000;

    public static void fadeInOut(View view) {
        fadeInOut(view, DEFAULT_DURATION);
    }

    /**
     * One fade (out or in) lasts durationMs.
     */
    public static void fadeInOut(View view, int durationMs) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.3f);
        animation.setDuration(durationMs);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }
}
