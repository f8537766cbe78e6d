/*
 * Runs the typing effect with three runnables on one main-thread Handler. typeNextChar shows one
 * more character, clearMessage moves on once a message is fully typed, and blinkCursor toggles the
 * cursor on its own fixed period. Each runnable reposts itself or hands off to the next one, and
 * every step ends in render(), which rebuilds the whole styled text from messageIndex and
 * typedChars. The stopped flag, together with clearing the handler on detach, ends all the loops.
 */
package vpn.secure.tehran.Animation;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Types messages into a TextView one character at a time, message after message, starting over
 * after the last one. The first line of a message gets its own size and colour; a blinking
 * cursor can follow the text. Everything stops once the view leaves its window.
 */
public class TypingAnimationHelper {

    private static final String CURSOR = "|";
    private static final int CURSOR_BLINK_MS = 500;

    private final TextView textView;
    private final String[] messages;
    private final int delayBeforeStart;
    private final int delayBetweenChars;
    private final int delayAfterMessage;
    private final int delayBetweenMessages;
    private final boolean isBlinking;
    private final int firstLineTextSize;
    private final int firstLineTextColor;

    /**
     * Uses the main looper, so every runnable and render() run on the UI thread, where the
     * TextView may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int messageIndex = 0;
    /**
     * Number of characters of messages[messageIndex] shown so far; 0 shows only the cursor, if
     * any.
     */
    private int typedChars = 0;
    private boolean cursorVisible = true;
    /**
     * Set only on detach and never cleared, so any runnable that runs later returns without
     * effect.
     */
    private boolean stopped = false;

    private TypingAnimationHelper(Builder builder) {
        textView = builder.textView;
        messages = builder.messages;
        delayBeforeStart = builder.delayBeforeStart;
        delayBetweenChars = builder.delayBetweenChars;
        delayAfterMessage = builder.delayAfterMessage;
        delayBetweenMessages = builder.delayBetweenMessages;
        isBlinking = builder.isBlinking;
        firstLineTextSize = builder.firstLineTextSize;
        firstLineTextColor = builder.firstLineTextColor;
    }

    public void start() {
        // With no messages there is nothing to index; returning here keeps render() and the modulo
        // in clearMessage away from an empty array, where the modulo would divide by zero.
        if (messages.length == 0) {
            return;
        }
        textView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopped = true;
                // Passing null removes every pending callback and message on this handler, so all
                // three loops stop at once.
                handler.removeCallbacksAndMessages(null);
            }
        });
        // Drawn at once, so the cursor or an empty text is shown during delayBeforeStart.
        render();
        handler.postDelayed(typeNextChar, delayBeforeStart);
        if (isBlinking) {
            handler.postDelayed(blinkCursor, CURSOR_BLINK_MS);
        }
    }

    private final Runnable typeNextChar = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            typedChars++;
            render();
            // Example: for "Hi", the first run shows "H" and reposts itself. The second run shows
            // "Hi", reaches length 2 and schedules the clear after delayAfterMessage.
            if (typedChars < messages[messageIndex].length()) {
                handler.postDelayed(typeNextChar, delayBetweenChars);
            } else {
                handler.postDelayed(clearMessage, delayAfterMessage);
            }
        }
    };

    private final Runnable clearMessage = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            // Wraps around after the last message: with 3 messages, index 2 goes back to 0.
            messageIndex = (messageIndex + 1) % messages.length;
            typedChars = 0;
            render();
            handler.postDelayed(typeNextChar, delayBetweenMessages);
        }
    };

    private final Runnable blinkCursor = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            cursorVisible = !cursorVisible;
            render();
            handler.postDelayed(blinkCursor, CURSOR_BLINK_MS);
        }
    };

    private void render() {
        String typed = messages[messageIndex].substring(0, typedChars);
        SpannableStringBuilder text = new SpannableStringBuilder(typed);
        // Only the text typed so far is styled, so the first-line span grows as characters appear
        // and stops growing at the first newline.
        int firstLineEnd = typed.indexOf('\n');
        if (firstLineEnd < 0) {
            firstLineEnd = typed.length();
        }
        // Adds no span when none of the first line is typed yet, for example when typedChars is 0
        // or the message starts with a newline.
        if (firstLineEnd > 0) {
            if (firstLineTextSize > 0) {
                // The second argument, true, makes the span read the size in density-independent
                // units instead of pixels.
                text.setSpan(new AbsoluteSizeSpan(firstLineTextSize, true), 0, firstLineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setSpan(new ForegroundColorSpan(firstLineTextColor), 0, firstLineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (isBlinking && cursorVisible) {
            // The cursor is added after the spans are set; their EXCLUSIVE_EXCLUSIVE flags keep it
            // out of the first-line styling.
            text.append(CURSOR);
        }
        textView.setText(text);
    }

    public static class Builder {
        private final TextView textView;
        private final String[] messages;
        private int delayBeforeStart;
        /**
         * Defaults: 100 ms per character, 2000 ms hold on a finished message and 1000 ms before
         * the next one starts; delayBeforeStart and firstLineTextSize start at 0.
         */
        private int delayBetweenChars = 100;
        private int delayAfterMessage = 2000;
        private int delayBetweenMessages = 1000;
        private boolean isBlinking;
        private int firstLineTextSize;
        private int firstLineTextColor;

        public Builder(TextView textView, String[] messages) {
            this.textView = textView;
            this.messages = messages;
            // The first-line colour defaults to the view's current text colour, so unless a setter
            // is called only the size can differ.
            this.firstLineTextColor = textView.getCurrentTextColor();
        }

        public Builder delayBeforeStart(int delayBeforeStart) {
            this.delayBeforeStart = delayBeforeStart;
            return this;
        }

        public Builder delayBetweenChars(int delayBetweenChars) {
            this.delayBetweenChars = delayBetweenChars;
            return this;
        }

        public Builder delayAfterMessage(int delayAfterMessage) {
            this.delayAfterMessage = delayAfterMessage;
            return this;
        }

        public Builder delayBetweenMessages(int delayBetweenMessages) {
            this.delayBetweenMessages = delayBetweenMessages;
            return this;
        }

        public Builder isBlinking(boolean isBlinking) {
            this.isBlinking = isBlinking;
            return this;
        }

        /**
         * In sp; 0 (the default) keeps the view's size.
         */
        public Builder firstLineTextSize(int firstLineTextSize) {
            this.firstLineTextSize = firstLineTextSize;
            return this;
        }

        public Builder firstLineTextColor(int firstLineTextColor) {
            this.firstLineTextColor = firstLineTextColor;
            return this;
        }

        public TypingAnimationHelper build() {
            return new TypingAnimationHelper(this);
        }
    }
}
