/*
 * Turns a string into a SpannableString in which every occurrence of each given phrase carries its
 * own bold StyleSpan.
 */
package vpn.secure.tehran.Ui;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class TextStyler {

    /**
     * Returns text with every occurrence of each phrase in bold.
     */
    public static CharSequence styleTextView(String text, String[] phrases) {
        SpannableString spannable = new SpannableString(text);
        for (String phrase : phrases) {
            // Skipped because indexOf of "" returns the same index each time, so the loop below
            // would never end.
            if (phrase.isEmpty()) {
                continue;
            }
            int start = text.indexOf(phrase);
            while (start >= 0) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + phrase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes right after the match, so in "aaaa" the phrase "aa" bolds 0
                // to 2 and 2 to 4, never the overlapping 1 to 3.
                start = text.indexOf(phrase, start + phrase.length());
            }
        }
        return spannable;
    }
}
