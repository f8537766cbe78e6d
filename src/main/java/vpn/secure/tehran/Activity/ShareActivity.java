/*
 * Shows a share screen with two actions. Tapping the call-to-action passes the work to
 * IntentHelper.shareApplicationUrl, and tapping the back image closes the screen.
 */
package vpn.secure.tehran.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vpn.secure.tehran.Helper.FontHelper;
import vpn.secure.tehran.Helper.IntentHelper;
import vpn.secure.tehran.R;

public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ImageView imgBack = findViewById(R.id.imgBack);
        TextView txtShareTitle = findViewById(R.id.txtShareTitle);
        TextView txtShareMessage = findViewById(R.id.txtShareMessage);
        TextView txtShareCta = findViewById(R.id.txtShareCta);

        txtShareTitle.setTypeface(FontHelper.getRegularTypeface());
        txtShareMessage.setTypeface(FontHelper.getRegularTypeface());
        txtShareCta.setTypeface(FontHelper.getRegularTypeface());

        // One listener serves both clickable views and tells them apart by view id; a view with
        // any other id does nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.imgBack) {
                    finish();
                } else if (view.getId() == R.id.txtShareCta) {
                    // ShareActivity.this is needed because, inside the anonymous listener, plain
                    // this is the listener and not the activity.
                    IntentHelper.shareApplicationUrl(ShareActivity.this);
                }
            }
        };

        imgBack.setOnClickListener(onClickListener);
        txtShareCta.setOnClickListener(onClickListener);
    }
}
