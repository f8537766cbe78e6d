/*
 * Stand-in for the Android device and its host system, so a person can use the app on this
 * machine: under Robolectric it does the host's part and no more. It starts the backend stand-in
 * on the app's default address (R.string.backend_base_url, port 8765), gives the device an
 * ANDROID_ID, answers the VPN consent as the system dialog does when the user allows it, launches
 * the launcher activity, follows the activities the app starts (Android's lifecycle order),
 * runs the main looper in virtual and real time, prints each screen, dialog and toast as text
 * (view id names with their texts), and reads commands from standard input:
 *   tap <viewIdName> | back | wait <ms> | screen | launch | network off | network on | quit
 * Once the app has no screen left (the home screen), launch starts the launcher activity again in
 * the same process. When it destroys an activity, it unregisters the broadcast receivers that the
 * activity left registered, as Android does; network off/on takes the active network away and
 * gives it back.
 * Run it through stubs/device/start. System property device.failingFirst=true puts the server
 * that fails the traffic check first.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import vpn.secure.tehran.Activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class Device {

    private static final int BACKEND_PORT = 8765;
    private static final long STEP_MS = 20;          // virtual time per looper step
    private static final long QUIET_MS = 2500;       // settled after this long without a change
                                                     // (the traffic check waits 2 s between tries)
    private static final long SETTLE_MAX_MS = 60000; // but never run longer than this per command
    /** What Android's VpnService.prepare returns until the user has allowed the VPN. */
    private static final ComponentName VPN_CONSENT =
            new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    /** The backend stand-in's paths, to show what the app asks it. */
    private static final String[] BACKEND_PATHS = {"/GetServers", "/GetIpDetails", "/NetworkDetails",
        "/ConnectedToServerReport", "/CanNotConnectToServerReport", "/CanNotConnectToAdServerReport",
        "/BackendResistance"};

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final int[] requestsSeen = new int[BACKEND_PATHS.length];
    private BackendServer backend;
    private Application app;
    private String printedScreen = "";
    private List<String> printedLines = new ArrayList<>();
    private Activity printedActivity;
    private int toastsSeen;
    private boolean appClosed;
    private NetworkInfo network; // the active network while it is off, null while it is on

    /** Runs the device; exits the JVM when done (Volley's threads are not daemons). */
    public static void main(String[] args) {
        // Robolectric 4.18 prints every broadcast it delivers to System.err; keep the rest
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() && !Boolean.getBoolean("device.failed") ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        boolean failingFirst = Boolean.getBoolean("device.failingFirst");
        try {
            backend = BackendServer.start(BACKEND_PORT, failingFirst);
        } catch (UncheckedIOException e) {
            say("[host] can't start the backend stand-in on port " + BACKEND_PORT + " (another device running?): " + e.getCause());
            System.setProperty("device.failed", "true"); // System is shared with main's class loader
            return;
        }
        say("[host] backend stand-in at " + backend.baseUrl() + (failingFirst ? " (failing server first)" : ""));
        try {
            // frames come every 16 ms of the looper's clock, as on a device (unpaused, Robolectric
            // runs them at once and moves the clock on, so endless animations eat whole seconds)
            ShadowChoreographer.setPaused(true);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1ce5tand1n001");
            ShadowVpnService.setPrepareResult(new Intent().setComponent(VPN_CONSENT));
            launch();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            boolean interactive = System.console() != null;
            while (true) {
                if (interactive) {
                    System.out.print("> ");
                    System.out.flush();
                }
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (!interactive) {
                    say("> " + line);
                }
                if (!command(line.split("\\s+"))) {
                    break;
                }
            }
        } finally {
            backend.stop();
        }
    }

    /** Starts the launcher activity, as a user does from the home screen. */
    private void launch() {
        say("[host] launching " + SplashActivity.class.getSimpleName());
        appClosed = false;
        stack.add(Robolectric.buildActivity(SplashActivity.class).setup());
        printScreenIfChanged();
        settle(0);
    }

    /** Runs one command; false for quit. */
    private boolean command(String[] words) {
        if (appClosed && List.of("screen", "back", "tap").contains(words[0])) {
            say("[system] the home screen: type launch to open the app");
            return true;
        }
        switch (words[0]) {
            case "quit":
            case "exit":
                return false;
            case "launch":
                if (appClosed) {
                    launch();
                } else {
                    say("[system] the app is open already");
                }
                return true;
            case "network":
                if (words.length < 2 || !List.of("off", "on").contains(words[1])) {
                    say("network off | network on");
                    return true;
                }
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (words[1].equals("off") && network == null) {
                    network = connectivity.getActiveNetworkInfo();
                    shadowOf(connectivity).setActiveNetworkInfo(null);
                } else if (words[1].equals("on") && network != null) {
                    shadowOf(connectivity).setActiveNetworkInfo(network);
                    network = null;
                }
                say("[host] network " + words[1] + (network != null ? ": the device has no active network" : ""));
                return true;
            case "screen":
                printedScreen = "";
                printedLines = new ArrayList<>();
                printScreenIfChanged();
                return true;
            case "wait":
                try {
                    settle(words.length > 1 ? Long.parseLong(words[1]) : 0);
                } catch (NumberFormatException e) {
                    say("wait <milliseconds>");
                }
                return true;
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed(); // cancels it only when it is cancelable
                } else {
                    top().onBackPressed();
                }
                settle(0);
                return true;
            case "tap":
                View view = words.length > 1 ? findView(words[1]) : null;
                if (view == null) {
                    say("no visible view '" + (words.length > 1 ? words[1] : "") + "' here; type screen to see the ids");
                } else {
                    view.performClick();
                    settle(0);
                }
                return true;
            default:
                say("commands: tap <viewIdName> | back | wait <ms> | screen | launch | network off | network on | quit");
                return true;
        }
    }

    /**
     * Runs the looper at least minMs, then until the screen has not changed for QUIET_MS of
     * virtual time and half a second of real time (bounded); prints a screen once it has held
     * still for a moment, so typing animations don't print every letter.
     */
    private void settle(long minMs) {
        String last = "";
        long ran = 0;
        long stable = 0;
        long changedAt = System.currentTimeMillis();
        while (ran < minMs + SETTLE_MAX_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            ran += STEP_MS;
            try {
                Thread.sleep(4); // real time for Volley's threads and the backend to answer
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            boolean event = followActivities() | printToasts() | printRequests();
            String now = appClosed ? "" : screenText();
            if (event || !now.equals(last)) {
                last = now;
                stable = 0;
                changedAt = System.currentTimeMillis();
            } else {
                stable += STEP_MS;
            }
            if (stable >= 200 || !framesOf(lines(now)).equals(framesOf(printedLines))) {
                printScreenIfChanged(); // a new activity or dialog at once, texts once they hold
            }
            if (ran >= minMs && stable >= QUIET_MS && System.currentTimeMillis() - changedAt >= 500) {
                break;
            }
        }
        printScreenIfChanged();
    }

    /** Starts what the app started and drops what it finished, in Android's lifecycle order. */
    private boolean followActivities() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            ComponentName component = intent.getComponent();
            if (VPN_CONSENT.equals(component)) {
                say("[system] VPN connection request: the user allows it (VPN permission granted)");
                ShadowVpnService.setPrepareResult(null);
                shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
            } else if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                say("[system] would open: " + describe(intent));
            } else {
                start(intent);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                changed = true;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) { // the others below the top are stopped already
                    controller.pause();
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    controller.stop();
                }
                destroy(controller);
            }
        }
        if (stack.isEmpty() != appClosed) {
            appClosed = stack.isEmpty();
            if (appClosed) {
                say("[system] the app has no screen left: back on the home screen");
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            say("[system] no such activity: " + intent.getComponent().getClassName());
            return;
        }
        List<ActivityController<? extends Activity>> below = new ArrayList<>(stack);
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        if (clearTask) {
            for (ActivityController<? extends Activity> controller : below) {
                controller.get().finish();
            }
        }
        ActivityController<? extends Activity> old = below.isEmpty() ? null : below.get(below.size() - 1);
        if (old != null && !old.get().isDestroyed()) {
            old.pause();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (old != null) {
            old.stop();
        }
        if (clearTask) {
            for (ActivityController<? extends Activity> controller : below) {
                stack.remove(controller);
                destroy(controller);
            }
        }
    }

    /**
     * Destroys the activity and unregisters the receivers that it left registered, as Android
     * does. Robolectric keeps them all under one shared context, so a receiver's owner is the
     * activity that encloses it (an anonymous or inner class's outer instance).
     */
    private void destroy(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        controller.destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            Object owner = wrapper.getBroadcastReceiver();
            while (owner != null && owner != activity) {
                owner = outerInstance(owner);
            }
            if (owner != null) {
                say("[system] " + activity.getClass().getSimpleName() + " leaked the receiver "
                        + wrapper.getBroadcastReceiver().getClass().getName() + ": unregistered");
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
    }

    /** The enclosing instance of an inner or anonymous class's object, or null. */
    private static Object outerInstance(Object object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isSynthetic() && field.getName().startsWith("this$")) {
                try {
                    field.setAccessible(true);
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private boolean printRequests() {
        boolean any = false;
        for (int i = 0; i < BACKEND_PATHS.length; i++) {
            int count = backend.requests(BACKEND_PATHS[i]).size();
            for (; requestsSeen[i] < count; requestsSeen[i]++) {
                say("[backend] " + BACKEND_PATHS[i]);
                any = true;
            }
        }
        return any;
    }

    private boolean printToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        if (toasts.size() == toastsSeen) {
            return false;
        }
        toastsSeen = toasts.size();
        say("[toast] " + ShadowToast.getTextOfLatestToast());
        return true;
    }

    private boolean printScreenIfChanged() {
        if (appClosed) {
            return false;
        }
        String screen = screenText();
        if (screen.equals(printedScreen)) {
            return false;
        }
        List<String> lines = lines(screen);
        if (printedLines.isEmpty() || top() != printedActivity) {
            say(screen); // another activity: all of it
        } else {
            // the same activity: only what changed (+ new, ~ new text, - gone), new dialogs whole
            int dialogAt = dialogStart(lines);
            int oldDialogAt = dialogStart(printedLines);
            sayChanges(printedLines.subList(0, oldDialogAt), lines.subList(0, dialogAt));
            List<String> dialogs = lines.subList(dialogAt, lines.size());
            List<String> oldDialogs = printedLines.subList(oldDialogAt, printedLines.size());
            if (framesOf(dialogs).equals(framesOf(oldDialogs))) {
                sayChanges(oldDialogs, dialogs);
            } else if (dialogs.isEmpty()) {
                say("  [dialog closed]");
            } else {
                say(String.join("\n", dialogs));
            }
        }
        printedScreen = screen;
        printedLines = lines;
        printedActivity = top();
        return true;
    }

    private static void sayChanges(List<String> before, List<String> after) {
        List<String> oldIds = before.stream().map(Device::idOf).toList();
        List<String> newIds = after.stream().map(Device::idOf).toList();
        for (String line : after) {
            if (!before.contains(line)) {
                say("  " + (oldIds.contains(idOf(line)) ? "~ " : "+ ") + line.trim());
            }
        }
        for (String id : oldIds.stream().distinct().toList()) {
            if (!newIds.contains(id)) {
                say("  - " + id);
            }
        }
    }

    private static int dialogStart(List<String> lines) {
        int i = 0;
        while (i < lines.size() && !lines.get(i).startsWith("  [dialog")) {
            i++;
        }
        return i;
    }

    private static String idOf(String line) {
        return line.trim().split("[: ]")[0];
    }

    private static List<String> lines(String screen) {
        return List.of(screen.split("\n"));
    }

    private static List<String> framesOf(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("=") || l.startsWith("  [dialog")).toList();
    }

    /** The current activity and its showing dialogs as text. */
    private String screenText() {
        Activity activity = top();
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        viewsOf(activity.findViewById(android.R.id.content), "  ", text); // content = the app's views
        for (Dialog dialog : showingDialogs()) {
            text.append("  [dialog ").append(dialog.getClass().getSimpleName())
                    .append(shadowOf(dialog).isCancelable() ? "" : ", not cancelable").append("]\n");
            viewsOf(dialog.findViewById(android.R.id.content), "    ", text);
        }
        return text.toString();
    }

    /** Each visible view with an id (the framework's own ones only when they show text or take taps). */
    private void viewsOf(View view, String indent, StringBuilder text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = idName(view);
        boolean framework = name != null && "android".equals(view.getResources().getResourcePackageName(view.getId()));
        if (name != null && (!framework || view instanceof TextView || view.hasOnClickListeners())) {
            text.append(indent).append(name);
            if (view instanceof TextView) {
                text.append(": ").append(String.valueOf(((TextView) view).getText()).replace("\n", "\\n"));
            }
            text.append(view.hasOnClickListeners() ? "  (tap)" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                viewsOf(group.getChildAt(i), indent, text);
            }
        }
    }

    /** The id's entry name, or null for none. */
    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null; // generated at run time, no resource name
        }
    }

    private View findView(String idName) {
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        return find(root, idName);
    }

    private View find(View view, String idName) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (idName.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Showing dialogs of the current activity, oldest first. */
    private List<Dialog> showingDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && (!(context instanceof Activity) || context == top())) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = showingDialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getComponent() != null) {
            text.append(' ').append(intent.getComponent().flattenToShortString());
        }
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            text.append(" text=").append(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        if (inner != null) {
            text.append(" (").append(describe(inner)).append(')');
        }
        return text.toString();
    }

    private static void say(String text) {
        System.out.println(text);
        System.out.flush();
    }
}
