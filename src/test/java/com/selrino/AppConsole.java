package com.selrino;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does (the Application, then the manifest's launcher activity), prints
 * what the screen shows and acts on lines read from standard input: plain text is typed into the focused input field
 * and submitted with Enter; ":menu TITLE", ":click TEXT", ":back" and ":quit" act on the screen.
 * Run through ./start (not a test: the name keeps Surefire from picking it up).
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Dialog shownDialog;
    private CharSequence shownToast;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Starts the app, prints its screen and acts on each line read from the given input until ":quit" or its end. */
    public void run(BufferedReader in) throws Exception {
        new File("/sdcard").mkdirs();
        // what a device gives every installed app: a signing certificate (the About screen lists it)
        // and its native library folder (here, where the build puts the engine libraries)
        android.app.Application host = RuntimeEnvironment.getApplication();
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("30820122")};
        host.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(":")[0];
        // the device's media provider, which the story scan queries (stand-in in stubs/)
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        start(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        settle();
        print();
        for (String line = in.readLine(); line != null && !line.equals(":quit") && !stack.isEmpty(); line = in.readLine()) {
            System.out.println("> " + line);
            act(line);
            print();
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** The options menu: Android's own, or the one AppCompat keeps in the screen's toolbar. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        View toolbar = firstOf(activity.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
        return menu != null || toolbar == null ? menu : ((android.support.v7.widget.Toolbar) toolbar).getMenu();
    }

    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /**
     * Runs the services that the app started and destroys those it stopped (stopService, stopSelf), listing the running
     * ones to ActivityManager.getRunningServices, as Android does (Robolectric only records the start and the stop).
     */
    private boolean startServices() throws ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        boolean changed = false;
        for (Intent stopped = shadowOf(app).getNextStoppedService(); stopped != null; stopped = shadowOf(app).getNextStoppedService()) {
            if (services.containsKey(stopped.getComponent().getClassName())) {
                services.remove(stopped.getComponent().getClassName()).destroy();
                changed = true;
            }
        }
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            changed = true;
            String name = service.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), service).create());
            }
            services.get(name).withIntent(service).startCommand(0, services.size());
        }
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (java.util.Iterator<String> names = services.keySet().iterator(); names.hasNext(); ) {
            String name = names.next();
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.get(name).destroy();
                names.remove();
                changed = true;
            } else {
                android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
                info.service = new android.content.ComponentName(app, name);
                info.started = true;
                running.add(info);
            }
        }
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        return changed;
    }

    /** The permission request that the top activity made and nobody answered yet, if any. */
    private ShadowActivity.PermissionsRequest permissionAsked(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    /** The newest dialog showing over the given screen (a dialog of a screen behind it stays behind). */
    private static Dialog dialogOf(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity && shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void act(String line) throws Exception {
        Activity activity = top();
        if (line.startsWith(":menu ")) {
            Menu menu = optionsMenu(activity);
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(line.substring(6).trim())) {
                    activity.onOptionsItemSelected(item);
                }
            }
        } else if (line.startsWith(":click ") && permissionAsked(activity) != null
                && line.substring(7).trim().matches("(?i)allow|deny")) {
            // The system's permission dialog: the request ends and its answer goes back to the activity as Android
            // hands it (after a denial the app is told to explain why it asks).
            ShadowActivity.PermissionsRequest request = permissionAsked(activity);
            boolean allow = line.substring(7).trim().equalsIgnoreCase("allow");
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            for (String permission : request.requestedPermissions) {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow);
            }
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            answered = request;
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                            request.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (line.startsWith(":click ")) {
            String text = line.substring(7).trim();
            View view = find(root(), text, false);
            PendingIntent notification = view == null ? notificationTap(text) : null;
            view = view != null || notification != null ? view : find(root(), text, true);
            ClickableSpan span = view instanceof TextView ? spanOf((TextView) view, text) : null;
            if (span != null) {
                span.onClick(view);
            } else if (view != null) {
                view.performClick();
            } else if (notification != null) {
                notification.send();
            } else {
                System.out.println("(nothing shows " + line.substring(7).trim() + ")");
            }
        } else if (line.equals(":back")) {
            if (shownDialog != null && shownDialog.isShowing()) {
                shownDialog.dismiss();
            } else {
                activity.onBackPressed();
            }
        } else {
            View focus = activity.getCurrentFocus();
            EditText field = focus instanceof EditText ? (EditText) focus : (EditText) firstOf(root(), EditText.class);
            if (field == null) {
                // nothing to type into: the line still lets the app run on, as time passes for a user
                System.out.println("(no input field on this screen)");
            } else {
                field.requestFocus();
                field.getText().append(line);
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
        }
        settle();
    }

    /**
     * Lets posted work run, follows started activities and services and drops finished activities, until nothing new
     * has happened (no work posted from another thread, nothing started, the same screen) for ten rounds in a row, each
     * half a second of the app's time and 50 ms of real time, so that replies from other threads arrive (at most 200).
     */
    private void settle() throws Exception {
        String shown = null;
        for (int round = 0, quiet = 0; round < 200 && quiet < 10 && !stack.isEmpty(); round++) {
            boolean posted = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            boolean changed = startServices();
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            }
            stack.removeIf(controller -> controller.get().isFinishing());
            String screen = screen();
            quiet = posted || next != null || changed || !screen.equals(shown) ? 0 : quiet + 1;
            shown = screen;
            Thread.sleep(50);
        }
    }

    private View root() {
        Dialog dialog = dialogOf(top());
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void print() {
        System.out.print(screen());
        if (!stack.isEmpty() && dialogOf(top()) != null) {
            shownDialog = dialogOf(top());
        }
        shownToast = ShadowToast.getTextOfLatestToast();
    }

    /** What the screen shows: the top activity's texts, menu, dialog, permission request, a new toast, notifications. */
    private String screen() {
        if (stack.isEmpty()) {
            return "== (the app has no screen left)\n";
        }
        Activity activity = top();
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Menu menu = optionsMenu(activity);
        if (menu != null && menu.size() > 0) {
            out.append("menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    out.append(" [").append(menu.getItem(i).getTitle()).append("]");
                }
            }
            out.append('\n');
        }
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            out.append("-- dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (permissionAsked(activity) != null) {
            out.append("-- permission request: ").append(String.join(", ", permissionAsked(activity).requestedPermissions))
                    .append(" [Allow] [Deny]\n");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != shownToast) {
            out.append("-- toast: ").append(toast).append('\n');
        }
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            out.append("-- notification: [").append(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append("] ").append(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The content intent of the notification with the given title, which a tap on it sends. */
    private static PendingIntent notificationTap(String title) {
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            CharSequence shownTitle = shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            if (shownTitle != null && shownTitle.toString().trim().equalsIgnoreCase(title)) {
                return shown.getNotification().contentIntent;
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof EditText ? "[input] " : view.isClickable() ? "[" : "")
                    .append(((TextView) view).getText())
                    .append(!(view instanceof EditText) && view.isClickable() ? "]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The visible view showing the text (or, in part, containing it), or its clickable span's view. */
    private static View find(View view, String text, boolean part) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
        if (shown != null && (part ? shown.toLowerCase().contains(text.toLowerCase()) : shown.equalsIgnoreCase(text)
                || spanOf((TextView) view, text) != null)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The clickable span whose text is the given text, as a tap on that part of the view reaches it. */
    private static ClickableSpan spanOf(TextView view, String text) {
        if (!(view.getText() instanceof Spanned)) {
            return null;
        }
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            String part = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().trim();
            if (part.equalsIgnoreCase(text)) {
                return span;
            }
        }
        return null;
    }

    private static View firstOf(View view, Class<?> type) {
        if (view.getVisibility() == View.VISIBLE && type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstOf(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
