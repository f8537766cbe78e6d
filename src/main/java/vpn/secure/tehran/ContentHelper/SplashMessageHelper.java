package vpn.secure.tehran.ContentHelper;

import android.content.Context;

import vpn.secure.tehran.R;

public class SplashMessageHelper {

    /**
     * The messages typed on the splash screen; the first line of each is its title.
     */
    public static String[] getMessages(Context context) {
        return context.getResources().getStringArray(R.array.splash_messages);
    }
}
