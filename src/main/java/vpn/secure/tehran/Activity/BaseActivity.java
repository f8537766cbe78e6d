/*
 * Parent of the app's screens. On create it switches the window to full screen with no title bar,
 * and on each start it records itself with LastLaunchActivityManager.
 */
package vpn.secure.tehran.Activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import vpn.secure.tehran.Manager.LastLaunchActivityManager;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
    }

    private void hideStatusBar() {
        // Window features must be requested before any content is added. This holds because
        // subclasses call super.onCreate before setContentView.
        requestNoTitleFeature();
        setFullscreenFlags();
    }

    private void requestNoTitleFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void setFullscreenFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, not just the first, so coming back to a screen records it
        // again.
        LastLaunchActivityManager.setLastLaunchedActivity(this);
    }
}
