/*
 * Starts an endless, even spin of a view about its centre, a full circle in either direction.
 */
package vpn.secure.tehran.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Spins a view around its centre, endlessly.
 */
public class ViewRotator {

    public enum RotationDirection {
        CLOCKWISE, COUNTERCLOCKWISE
    }

    /**
     * One full turn takes durationMs.
     */
    public static void rotateView(View view, int durationMs, RotationDirection direction) {
        // A negative end angle makes RotateAnimation turn counter-clockwise.
        float toDegrees = direction == RotationDirection.CLOCKWISE ? 360f : -360f;
        RotateAnimation animation = new RotateAnimation(0f, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(durationMs);
        // A linear interpolator keeps the speed constant, so each repeat joins the next without
        // slowing down at the turn.
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }
}
