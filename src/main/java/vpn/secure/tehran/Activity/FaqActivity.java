/*
 * Shows a fixed FAQ screen: it loads the layout, gives the title and the body text the regular
 * typeface, and closes when the back image is tapped.
 */
package vpn.secure.tehran.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vpn.secure.tehran.Helper.FontHelper;
import vpn.secure.tehran.R;

public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        ImageView imgBack = findViewById(R.id.imgBack);
        TextView txtFaqTitle = findViewById(R.id.txtFaqTitle);
        TextView txtFaq = findViewById(R.id.txtFaq);

        txtFaqTitle.setTypeface(FontHelper.getRegularTypeface());
        txtFaq.setTypeface(FontHelper.getRegularTypeface());

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() ends this activity, so the user goes back to the screen that opened it.
                finish();
            }
        });
    }
}
