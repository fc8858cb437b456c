/*
 * Stand-in for a person at the phone and for Android's activity manager: plays ./run's steps on the app under
 * Robolectric. It launches the manifest's MAIN/LAUNCHER activity, stacks the activities the app starts, finishes
 * them with their results, answers permission requests and pickers, runs the background work and the services
 * the app started, and prints the screen (Screen) after each step.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public final class Device {

    static final String PKG = "com.weldelix.freenewplaylistmanager";
    static final String STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /** An activity on the back stack. */
    static final class Task {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode;
        Task caller;
        boolean started;
        boolean resumed;
        boolean stopped;
    }

    /** A runtime-permission request: the system's permission dialog, open over the activity that asked. */
    static final class PermissionRequest {
        Task task;
        int requestCode;
        String[] permissions;
    }

    /** The permissions Android grants together (the storage group). */
    private static final List<String> STORAGE_GROUP = java.util.Arrays.asList(
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");

    /** An activity of another app that the app started for a result (a picker): pick or cancel answers it. */
    static final class Pending {
        Intent intent;
        Task caller;
    }

    final Application app;
    private final File cwd;
    final List<Task> stack = new ArrayList<>();
    final List<String> sent = new ArrayList<>();
    Pending pending;
    /** The permission requests the system's dialog has open, oldest first. */
    private final List<PermissionRequest> requests = new ArrayList<>();
    private final List<Intent> services = new ArrayList<>();
    private final Map<String, ServiceController<?>> running = new LinkedHashMap<>();
    private int startId;
    private int broadcastsSeen;
    final PausedExecutorService background = new PausedExecutorService();
    final Screen screen;

    Device(Application app, File cwd) {
        this.app = app;
        this.cwd = cwd;
        this.screen = new Screen(this);
        // AsyncTask work waits for the wait step, so every run of a script prints the same screens
        ShadowPausedAsyncTask.overrideExecutor(background);
        QueryWorkerShadow.worker = background;
    }

    /** Plays the steps; false when the app crashed. */
    boolean run(BufferedReader lines) throws IOException {
        if (!guard("(launch)", () -> {
            launchLauncher();
            settle();
        })) return false;
        print();
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String l = line;
            if (!guard(line, () -> step(l))) return false;
        }
        return true;
    }

    private interface Action {
        void run() throws Exception;
    }

    private boolean guard(String step, Action action) {
        try {
            action.run();
            return true;
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            System.out.println("the app crashed at '" + step + "': " + cause);
            StackTraceElement[] trace = cause.getStackTrace();
            for (int i = 0; i < Math.min(trace.length, 20) && !trace[i].getClassName().startsWith("host."); i++) {
                System.out.println("    at " + trace[i]);
            }
            return false;
        }
    }

    private void print() {
        System.out.print(screen.text());
    }

    private void say(String message) {
        System.out.println(message);
    }

    // ---- steps

    private void step(String line) throws Exception {
        List<String> w = words(line);
        String cmd = w.get(0);
        String arg = w.size() > 1 ? w.get(1) : null;
        switch (cmd) {
            case "start":
                start(w);
                break;
            case "click":
            case "longclick":
                if (need(arg, cmd + " ID|\"text\"")) click(arg, cmd.equals("longclick"));
                break;
            case "tap":
                if (need(w.size() > 3 ? arg : null, "tap ID|\"text\" X% Y%")) tap(arg, w.get(2), w.get(3));
                break;
            case "drag":
                if (need(w.size() > 2 ? arg : null, "drag ID|\"text\" ID|\"text\"")) drag(arg, w.get(2));
                break;
            case "type":
                if (need(w.size() > 2 ? arg : null, "type ID text")) type(arg, rest(line, 2));
                break;
            case "menu":
                if (need(arg, "menu ITEM-ID")) menu(arg);
                break;
            case "drawer":
                if (need(arg, "drawer ITEM-ID")) drawer(arg);
                break;
            case "context":
                if (need(arg, "context ITEM-ID")) context(arg);
                break;
            case "back":
                back();
                break;
            case "up":
                up();
                break;
            case "allow":
            case "deny":
                permission(cmd.equals("allow"));
                break;
            case "pick":
                if (need(arg, "pick PATH")) pick(unquote(rest(line, 1)));
                break;
            case "cancel":
                cancel();
                break;
            case "wait":
                waitIdle();
                break;
            case "screen":
                break;
            case "shot":
                if (need(arg, "shot FILE.png")) shot(unquote(rest(line, 1)));
                return;
            case "sent":
                settle();
                if (sent.isEmpty()) say("nothing sent");
                for (String s : sent) say(s);
                return;
            case "notifications":
                settle();
                System.out.print(screen.notifications());
                return;
            default:
                say("unknown step: " + cmd
                        + " (start, click, longclick, tap, drag, type, menu, drawer, context, back, up, allow, deny, pick, cancel, wait,"
                        + " screen, shot, sent, notifications)");
                return;
        }
        settle();
        print();
    }

    private boolean need(String arg, String usage) {
        if (arg == null) say("usage: " + usage);
        return arg != null;
    }

    /** start [CLASS [key=value ...]]: the launcher, or an Intent to one of the app's activities. */
    private void start(List<String> w) {
        if (w.size() == 1) {
            launchLauncher();
            return;
        }
        String name = activityName(unquote(w.get(1)));
        if (name == null) {
            say("no activity " + unquote(w.get(1)) + " in the manifest");
            return;
        }
        Intent intent = new Intent().setClassName(PKG, name);
        for (String kv : w.subList(2, w.size())) {
            int eq = kv.indexOf('=');
            if (eq <= 0) {
                say("extras are key=value: " + kv);
                return;
            }
            String key = kv.substring(0, eq);
            String value = kv.substring(eq + 1);
            if (value.matches("-?\\d+")) intent.putExtra(key, Long.parseLong(value));
            else intent.putExtra(key, unquote(value));
        }
        launch(intent, -1, null);
    }

    private void launchLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            say("the manifest has no MAIN/LAUNCHER activity");
            return;
        }
        ActivityInfo info = found.get(0).activityInfo;
        if (!inBuild(info.name)) {
            say("the launcher " + shortName(info.name) + " is not in the build yet: open a screen with start CLASS");
            return;
        }
        main.setPackage(null).setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launch(main, -1, null);
    }

    /** CLASS as written, relative to the app's package, or the simple name of a manifest activity. */
    private String activityName(String name) {
        String relative = PKG + "." + (name.startsWith(".") ? name.substring(1) : name);
        try {
            ActivityInfo[] activities = app.getPackageManager().getPackageInfo(PKG, PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo a : activities) if (a.name.equals(relative) || a.name.equals(name)) return a.name;
            for (ActivityInfo a : activities) if (a.name.endsWith("." + name)) return a.name;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return inBuild(relative) ? relative : inBuild(name) ? name : null;
    }

    static boolean inBuild(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
    }

    static String shortName(String className) {
        return className.startsWith(PKG + ".") ? className.substring(PKG.length() + 1) : className;
    }

    private void click(String target, boolean longClick) {
        Spinner spinner = screen.openSpinner();
        if (spinner != null && !longClick) {
            // The spinner's drop-down list shows: a touch on one of its items chooses it, elsewhere closes the list
            for (int i = 0; i < spinner.getCount(); i++) {
                if (String.valueOf(spinner.getItemAtPosition(i)).equals(unquote(target))) {
                    spinner.setSelection(i);
                    Screen.spinnerPopup(spinner, "dismiss");
                    return;
                }
            }
            Screen.spinnerPopup(spinner, "dismiss");
        }
        View view = screen.find(target);
        if (view == null) view = scrollTo(target);
        if (view == null) {
            say("nothing to " + (longClick ? "long-click" : "click") + ": " + target);
            return;
        }
        // A touch lands on the view or on the first parent that takes it; list rows go to their list
        View v = view;
        while (true) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView && !(longClick ? v.isLongClickable() : v.isClickable())) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                long id = list.getItemIdAtPosition(position);
                if (!longClick) list.performItemClick(v, position, id);
                else if (!longPress(list, v, position, id)) say("the list does not take long clicks");
                return;
            }
            if (longClick ? v.isLongClickable() : (v.isClickable() || v.hasOnClickListeners())) break;
            if (!(parent instanceof View)) {
                v = view;
                break;
            }
            v = (View) parent;
        }
        if (!v.isEnabled()) {
            say(target + " is disabled");
            return;
        }
        // The click calls performClick or performLongClick directly, with no touch events, so
        // OnTouchListeners and parents that intercept touches never see it, unlike a finger on a
        // device.
        if (longClick) v.performLongClick();
        else v.performClick();
    }

    /** As a person scrolls: the lists that show (the top dialog's, else the screen's) go row by row until the target shows. */
    private View scrollTo(String target) {
        List<Dialog> dialogs = screen.dialogs();
        Task top = top();
        if (dialogs.isEmpty() && top == null) return null;
        List<ViewGroup> lists = new ArrayList<>();
        lists(dialogs.isEmpty() ? top.activity.getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView(), lists);
        for (ViewGroup list : lists) {
            int count = list instanceof AbsListView ? ((AbsListView) list).getCount()
                    : ((RecyclerView) list).getAdapter() == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount();
            for (int i = 0; i < count; i++) {
                if (list instanceof AbsListView) ((AbsListView) list).setSelection(i);
                else ((RecyclerView) list).scrollToPosition(i);
                for (int frame = 0; frame < 3; frame++) {
                    idleMain();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                }
                View found = screen.find(target);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void lists(View v, List<ViewGroup> found) {
        if (!v.isShown()) return;
        if (v instanceof AbsListView || v instanceof RecyclerView) found.add((ViewGroup) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), found);
    }

    /** AbsListView's long press: its item-long-click listener, else the context menu registered for the list. */
    private boolean longPress(AdapterView<?> list, View row, int position, long id) {
        for (Class<?> c = list.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals("performLongPress") || m.getParameterTypes().length < 3) continue;
                m.setAccessible(true);
                Object[] args = m.getParameterTypes().length == 3 ? new Object[] {row, position, id}
                        : new Object[] {row, position, id, Float.NaN, Float.NaN};
                try {
                    return (Boolean) m.invoke(list, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return list.getOnItemLongClickListener() != null
                && list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
    }

    /** A finger pressed on one view, moved over another and lifted (a list's drag handle to another row). */
    private void drag(String from, String to) {
        View start = screen.find(from);
        View end = screen.find(to);
        if (start == null || end == null) {
            say("nothing to drag " + (start == null ? "from: " + from : "to: " + to));
            return;
        }
        View root = start.getRootView();
        int[] a = new int[2];
        int[] b = new int[2];
        start.getLocationInWindow(a);
        end.getLocationInWindow(b);
        float x0 = a[0] + start.getWidth() / 2f, y0 = a[1] + start.getHeight() / 2f;
        float x1 = b[0] + end.getWidth() / 2f, y1 = b[1] + end.getHeight() / 2f;
        // a little past the other view's middle, as a finger goes until the row gives way
        x1 += Math.signum(x1 - x0) * Math.max(1, end.getWidth() / 4);
        y1 += Math.signum(y1 - y0) * Math.max(1, end.getHeight() / 4);
        long down = SystemClock.uptimeMillis();
        touch(root, down, android.view.MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 20; i++) {
            touch(root, down, android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20);
        }
        touch(root, down, android.view.MotionEvent.ACTION_UP, x1, y1);
    }

    /** tap ID X Y: a finger on the view at X% of its width and Y% of its height (a colour wheel, a slider). */
    private void tap(String target, String x, String y) {
        View view = screen.find(target);
        if (view == null) {
            say("nothing to tap: " + target);
            return;
        }
        float fx, fy;
        try {
            fx = Float.parseFloat(x.replace("%", "")) / 100f;
            fy = Float.parseFloat(y.replace("%", "")) / 100f;
        } catch (NumberFormatException e) {
            say("usage: tap ID|\"text\" X% Y% (e.g. tap picker 50 5)");
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float px = at[0] + view.getWidth() * fx, py = at[1] + view.getHeight() * fy;
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), down, android.view.MotionEvent.ACTION_DOWN, px, py);
        // a finger never lies quite still: views that follow it (wheels, sliders) take their value from the move
        touch(view.getRootView(), down, android.view.MotionEvent.ACTION_MOVE, px, py);
        touch(view.getRootView(), down, android.view.MotionEvent.ACTION_UP, px, py);
    }

    private void touch(View root, long down, int action, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        // the list lays out the moved rows between two moves
        for (int frame = 0; frame < 4; frame++) {
            screen.frame(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void type(String target, String text) {
        View view = screen.find(target);
        if (!(view instanceof EditText)) {
            say(view == null ? "no text field " + target : target + " is not a text field");
            return;
        }
        EditText field = (EditText) view;
        field.requestFocus();
        // The text is set in one go, so a TextWatcher sees a single change; typing on a device
        // changes the field a character or word at a time.
        field.setText(unquote(text));
        field.setSelection(field.length());
    }

    /** A dialog that shows takes every touch: the screen's menu, drawer and toolbar are out of reach. */
    private boolean dialogInTheWay() {
        if (screen.dialogs().isEmpty()) return false;
        say("a dialog is open: answer it (or back)");
        return true;
    }

    private void menu(String target) {
        Task top = top();
        if (top == null) {
            say("no screen");
            return;
        }
        if (dialogInTheWay()) return;
        Menu menu = screen.optionsMenu(top.activity);
        MenuItem item = menu == null ? null : screen.item(menu, target);
        if (item == null) {
            int id = screen.id(target);
            if (menu == null && id != 0 && shadowOf(top.activity).clickMenuItem(id)) return;
            say("no menu item " + target);
        } else if (!item.isVisible() || !item.isEnabled()) {
            say("the menu item " + target + " is " + (item.isVisible() ? "disabled" : "hidden"));
        } else {
            menu.performIdentifierAction(item.getItemId(), 0);
        }
    }

    private void drawer(String target) {
        if (dialogInTheWay()) return;
        Task top = top();
        NavigationView nav = top == null ? null : Screen.first(top.activity.getWindow().getDecorView(), NavigationView.class);
        MenuItem item = nav == null ? null : screen.item(nav.getMenu(), target);
        if (item == null) {
            say(nav == null ? "no drawer on this screen" : "no drawer item " + target);
            return;
        }
        if (nav.getParent() instanceof DrawerLayout) {
            ((DrawerLayout) nav.getParent()).openDrawer(nav, false);
            idleMain();
        }
        if (nav.getMenu().performIdentifierAction(item.getItemId(), 0) && item.isCheckable()) nav.setCheckedItem(item.getItemId());
    }

    private void context(String target) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            MenuItem item = screen.item(popup.getMenu(), target);
            if (item != null) {
                popup.getMenu().performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        for (Dialog d : screen.dialogs()) {
            AbsListView list = Screen.first(d.getWindow().getDecorView(), AbsListView.class);
            if (list == null || list.getAdapter() == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object o = list.getAdapter().getItem(i);
                if (o instanceof MenuItem && screen.matches((MenuItem) o, target)) {
                    View row = list.getChildAt(i - list.getFirstVisiblePosition());
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        say("no open context or popup menu with " + target);
    }

    private void back() {
        List<Dialog> dialogs = screen.dialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
            return;
        }
        Task top = top();
        if (top == null) {
            say("the app is closed");
            return;
        }
        DrawerLayout drawers = Screen.first(top.activity.getWindow().getDecorView(), DrawerLayout.class);
        if (drawers != null && Screen.openDrawer(drawers) != null) {
            drawers.closeDrawers();
            return;
        }
        top.activity.onBackPressed();
    }

    private void up() {
        Task top = top();
        if (top == null) {
            say("the app is closed");
            return;
        }
        if (dialogInTheWay()) return;
        View decor = top.activity.getWindow().getDecorView();
        androidx.appcompat.widget.Toolbar bar = Screen.first(decor, androidx.appcompat.widget.Toolbar.class);
        if (bar != null && bar.getNavigationIcon() != null) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                View child = bar.getChildAt(i);
                if (child instanceof android.widget.ImageButton && child.isShown()) {
                    child.performClick();
                    return;
                }
            }
        }
        if (!shadowOf(top.activity).clickMenuItem(android.R.id.home)) say("this screen has no up");
    }

    private void permission(boolean allow) {
        PermissionRequest request = openPermissionRequest();
        if (request == null) {
            say("no permission request is open");
            return;
        }
        requests.remove(request);
        answerPermissions(request, allow);
    }

    /** The request the system's permission dialog shows: the last one of the top-most screen that has one. */
    PermissionRequest openPermissionRequest() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            for (int k = requests.size() - 1; k >= 0; k--) if (requests.get(k).task == stack.get(i)) return requests.get(k);
        }
        return null;
    }

    /** Android answers at once, with no dialog, a request whose permissions are granted or in a group the user allowed. */
    private boolean alreadyAllowed(PermissionRequest request) {
        for (String permission : request.permissions) {
            boolean allowed = app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!allowed && STORAGE_GROUP.contains(permission)) {
                for (String member : STORAGE_GROUP) allowed |= app.checkSelfPermission(member) == PackageManager.PERMISSION_GRANTED;
            }
            if (!allowed) return false;
        }
        return true;
    }

    /** The system's permission dialog closes: the activity gets the answer as Android hands it over. */
    private void answerPermissions(PermissionRequest request, boolean allow) {
        if (allow) shadowOf(app).grantPermissions(request.permissions);
        else shadowOf(app).denyPermissions(request.permissions);
        int[] results = new int[request.permissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, request.task.activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /** pick PATH: PATH is on the device's external storage (relative to it, or absolute). */
    private void pick(String path) {
        if (pending == null) {
            say("no picker is open");
            return;
        }
        String action = pending.intent.getAction();
        boolean tree = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action);
        if (!tree && !Intent.ACTION_OPEN_DOCUMENT.equals(action) && !Intent.ACTION_GET_CONTENT.equals(action)) {
            say("the open request is not a picker: " + action + " (cancel answers it)");
            return;
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String relative = path.startsWith(root) ? path.substring(root.length()) : path;
        while (relative.startsWith("/")) relative = relative.substring(1);
        while (relative.endsWith("/")) relative = relative.substring(0, relative.length() - 1);
        File file = new File(root, relative);
        // the system's folder picker has a "new folder" button
        if (tree && !file.exists() && file.getParentFile().isDirectory() && file.mkdir()) say("(new folder " + relative + ")");
        if (tree ? !file.isDirectory() : !file.isFile()) {
            say("no " + (tree ? "folder " : "file ") + relative + " on the device's storage");
            return;
        }
        ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(STORAGE_DOCUMENTS);
        if (provider == null) {
            say("can't pick: the device has no documents provider (" + STORAGE_DOCUMENTS + ") yet");
            return;
        }
        provider.close();
        String documentId = "primary:" + relative;
        Uri uri = tree ? DocumentsContract.buildTreeDocumentUri(STORAGE_DOCUMENTS, documentId)
                : DocumentsContract.buildDocumentUri(STORAGE_DOCUMENTS, documentId);
        Intent data = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        answer(Activity.RESULT_OK, data);
    }

    private void cancel() {
        if (pending == null) say("no picker is open");
        else answer(Activity.RESULT_CANCELED, null);
    }

    private void answer(int resultCode, Intent data) {
        Pending p = pending;
        pending = null;
        if (!stack.contains(p.caller)) return;
        shadowOf(p.caller.activity).receiveResult(p.intent, resultCode, data);
        if (p.caller == top()) resume(p.caller);
    }

    private void shot(String name) throws IOException {
        settle();
        File file = new File(name);
        if (!file.isAbsolute()) file = new File(cwd, name);
        if (screen.shot(file)) say("wrote " + file);
        else say("nothing on the screen to draw");
    }

    // ---- the device's own work

    Task top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Android does between two touches: runs the main thread a moment and follows started/finished activities. */
    private void settle() {
        for (int i = 0; i < 50; i++) {
            idleMain();
            // Time runs on Robolectric's virtual clock. Each round moves it 40 frames of 16 ms
            // (640 ms) whatever the wall clock does, and after 50 rounds, about 32 s, settle stops
            // even if activities still change.
            for (int frame = 0; frame < 40; frame++) {
                screen.frame(frame % 8 == 0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            if (!follow()) break;
        }
    }

    /** The wait step: runs the background work, the started services and the main thread until all is idle. */
    private void waitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        long virtualEnd = SystemClock.uptimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            // Started services run only here, in the wait step. Until then a service the app
            // started gets neither onCreate nor onStartCommand, while Android runs them on the
            // main thread soon after the start.
            boolean busy = runServices();
            if (background.hasQueuedTasks()) {
                background.runAll();
                busy = true;
            }
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) busy = true;
            main.idle();
            screen.noteSnackbars();
            long next = main.getNextScheduledTaskTime().toMillis();
            // Delayed main-thread messages run by jumping the virtual clock forward, but only
            // those due within 60 s of virtual time from the start of the wait; on a device later
            // ones would still run once their time came.
            if (next > 0 && next <= virtualEnd) {
                main.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
                busy = true;
            }
            busy |= follow();
            busy |= stopServices();
            if (poolsBusy()) busy = true;
            if (busy) quiet = 0;
            else quiet++;
            Thread.sleep(busy ? 5 : 30);
        }
    }

    /** The loaders' own thread pool (androidx ModernAsyncTask), which Robolectric leaves running freely. */
    private static boolean poolsBusy() {
        try {
            Object pool = Class.forName("androidx.loader.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
            if (pool instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor p = (ThreadPoolExecutor) pool;
                return p.getActiveCount() > 0 || !p.getQueue().isEmpty();
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // no loaders in the build
        }
        return false;
    }

    int queuedWork() {
        return (background.hasQueuedTasks() ? 1 : 0) + services.size();
    }

    /** Follows the activities the app started and finished, and records what it sent to other apps. */
    private boolean follow() {
        boolean changed = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) started.add(next);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the same starts, listed twice by Robolectric
        }
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult s : started) {
            changed = true;
            // the system's permission dialog (Android lets an activity have one open at a time: a second request
            // gets an empty answer from the activity itself): allow and deny answer it
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction())) {
                if (top() == null) continue;
                PermissionRequest request = new PermissionRequest();
                request.task = top();
                request.requestCode = s.requestCode;
                String[] names = s.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                request.permissions = names == null ? new String[0] : names;
                if (alreadyAllowed(request)) answerPermissions(request, true);
                else requests.add(request);
                continue;
            }
            ComponentName target = ours(s.intent, false);
            if (target != null) {
                launch(new Intent(s.intent).setComponent(target), s.requestCode, top());
            } else {
                // Another app's activity is only listed in sent, and the app's own screen stays on
                // top, while on a device the other app would come to the front. Without a request
                // code the caller is not even paused; with one it is paused but never stopped
                // until pick or cancel answers.
                sent.add("activity" + (s.requestCode >= 0 ? " for result" : "") + ": " + Screen.describe(s.intent));
                if (s.requestCode >= 0 && top() != null) {
                    pending = new Pending();
                    pending.intent = s.intent;
                    pending.caller = top();
                    pause(top());
                }
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            if (ours(service, true) != null) services.add(service);
            else sent.add("service: " + Screen.describe(service));
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            sent.add("broadcast: " + Screen.describe(broadcasts.get(broadcastsSeen)));
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).activity.isFinishing()) {
                // finishAffinity: the activities below it in the task (all of the app's) go too
                Object shadow = org.robolectric.shadow.api.Shadow.extract(stack.get(i).activity);
                if (shadow instanceof TaskShadow && ((TaskShadow) shadow).affinityFinished) {
                    ((TaskShadow) shadow).affinityFinished = false;
                    for (int k = i - 1; k >= 0; k--) stack.get(k).activity.finish();
                }
                finish(stack.get(i));
                changed = true;
            }
        }
        return changed;
    }

    private ComponentName ours(Intent intent, boolean service) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo r = service ? app.getPackageManager().resolveService(intent, 0)
                    : app.getPackageManager().resolveActivity(intent, 0);
            if (r != null && (service ? r.serviceInfo : r.activityInfo) != null) {
                c = service ? new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name)
                        : new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            }
        }
        return c != null && c.getPackageName().equals(PKG) ? c : null;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode, Task caller) {
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            say(shortName(name) + " is not in the build yet");
            return;
        }
        Task below = top();
        if (below != null) pause(below);
        // Every start pushes a new Task. The intent's flags (NEW_TASK, CLEAR_TOP, SINGLE_TOP and
        // the like) and the manifest's launch modes are not looked at, unlike Android, which may
        // reuse or clear activities already on the stack.
        Task t = new Task();
        t.intent = intent;
        t.requestCode = requestCode;
        t.caller = requestCode >= 0 ? caller : null;
        t.controller = Robolectric.buildActivity(cls, intent);
        t.activity = t.controller.get();
        if (t.caller != null) shadowOf(t.activity).setCallingActivity(t.caller.activity.getComponentName());
        stack.add(t);
        t.controller.create();
        // an activity that finishes in onCreate is destroyed without being shown
        if (!t.activity.isFinishing()) {
            t.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            t.started = t.resumed = true;
        }
        if (below != null && below.started && !below.stopped) {
            below.controller.saveInstanceState(new Bundle()).stop();
            below.stopped = true;
        }
    }

    private void finish(Task t) {
        boolean wasTop = t == top();
        stack.remove(t);
        requests.removeIf(r -> r.task == t);
        Task below = top();
        pause(t);
        boolean belowStays = below != null && !below.activity.isFinishing();
        if (wasTop && belowStays && below.stopped) {
            below.controller.restart();
            below.stopped = false;
        }
        if (t.caller != null && stack.contains(t.caller)) {
            shadowOf(t.caller.activity).receiveResult(t.intent, shadowOf(t.activity).getResultCode(),
                    shadowOf(t.activity).getResultIntent());
        }
        if (wasTop && belowStays && (pending == null || pending.caller != below)) resume(below);
        if (t.started && !t.stopped) t.controller.stop();
        t.controller.destroy();
        if (stack.isEmpty()) say("(the app closed its last screen)");
    }

    private static void pause(Task t) {
        if (t.resumed) t.controller.pause();
        t.resumed = false;
    }

    private static void resume(Task t) {
        if (t.started && !t.resumed) t.controller.resume().topActivityResumed(true);
        t.resumed = t.started;
    }

    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean ran = false;
        while (!services.isEmpty()) {
            Intent intent = services.remove(0);
            String name = ours(intent, true).getClassName();
            ServiceController<?> c = running.get(name);
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException | NoClassDefFoundError e) {
                    say("the app starts the service " + shortName(name) + ", which is not in the build yet");
                    continue;
                }
                running.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
            ran = true;
        }
        return ran;
    }

    private boolean stopServices() {
        boolean stopped = false;
        for (Map.Entry<String, ServiceController<?>> e : new ArrayList<>(running.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                org.robolectric.shadows.ShadowService service = shadowOf(e.getValue().get());
                e.getValue().destroy();
                // Android takes a stopped service's foreground notification away with it
                if (service.isLastForegroundNotificationAttached()) {
                    ((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                            .cancel(service.getLastForegroundNotificationId());
                }
                running.remove(e.getKey());
                stopped = true;
            }
        }
        return stopped;
    }

    // ---- words of a step

    /** Splits a step into words; a "quoted text" stays one word, quotes kept. */
    static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            boolean quoted = false;
            while (i < line.length() && (quoted || !Character.isWhitespace(line.charAt(i)))) {
                if (line.charAt(i) == '"') quoted = !quoted;
                i++;
            }
            out.add(line.substring(start, i));
        }
        return out;
    }

    /** The line after its first n words. */
    private static String rest(String line, int n) {
        String s = line.trim();
        for (int k = 0; k < n; k++) {
            List<String> w = words(s);
            s = s.substring(s.indexOf(w.get(0)) + w.get(0).length()).trim();
        }
        return s;
    }

    /** The text without its quotes; $STORAGE stands for the device's external storage folder (its path varies). */
    static String unquote(String s) {
        s = s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
        return s.replace("$STORAGE", Environment.getExternalStorageDirectory().getAbsolutePath());
    }
}
