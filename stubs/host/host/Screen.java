/*
 * Stand-in for the phone's display, for ./run: the screen as text (the top activity, its visible views that show
 * text or state, the dialogs, menus and drawer that show, the toasts, open requests) and as a PNG, and the
 * notification shade.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.SnackbarContentLayout;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the top activity of the Device as indented text lines, draws it as a PNG, lists the
 * notification shade, and finds the views and menu items that the run's steps name. Views are
 * described by walking the decor view of the top activity and then each dialog that shows over it,
 * skipping hidden views and ViewPager pages that are off screen. Two pieces of state are kept
 * between calls: a count of toasts already printed, and the snackbars noted since the last print.
 * noteSnackbars runs on each frame as well as in text(), so a snackbar that shows and goes while
 * wait runs frames still gets its line. text() then prints those lines once and clears them. find
 * and openSpinner search the topmost dialog when one shows, and the activity only when no dialog
 * shows.
 */
final class Screen {

    private final Device device;
    private int toastsSeen;
    /** The snackbars shown since the screen was last printed (most last only a moment: wait runs past them). */
    private final List<String> snackbars = new ArrayList<>();
    private final java.util.Set<View> snackbarsSeen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private Bitmap frameBuffer;

    Screen(Device device) {
        this.device = device;
    }

    String text() {
        StringBuilder out = new StringBuilder();
        List<Toast> toasts = shadowOf(device.app).getShownToasts();
        // Each toast is printed once, at the first print after it was shown, however long it
        // lasts; on a phone a toast stays on screen only for its short or long duration and then
        // goes away.
        for (; toastsSeen < toasts.size(); toastsSeen++) out.append("toast: \"").append(clip(toastText(toasts.get(toastsSeen)))).append("\"\n");
        noteSnackbars();
        for (String snackbar : snackbars) out.append("snackbar: \"").append(clip(snackbar)).append("\"\n");
        snackbars.clear();
        Device.Task top = device.top();
        if (top == null) return out.append("(no screen: the app is not running)\n").toString();
        Activity activity = top.activity;
        out.append("screen: ").append(Device.shortName(activity.getClass().getName())).append('\n');
        views(activity.getWindow().getDecorView(), "  ", out);
        Menu menu = optionsMenu(activity);
        if (menu != null) items("  menu:", menu, out);
        DrawerLayout drawers = first(activity.getWindow().getDecorView(), DrawerLayout.class);
        NavigationView nav = first(activity.getWindow().getDecorView(), NavigationView.class);
        if (nav != null && (drawers == null || openDrawer(drawers) == null)) items("  drawer (closed):", nav.getMenu(), out);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) items("  popup menu:", popup.getMenu(), out);
        Spinner spinner = openSpinner();
        if (spinner != null) {
            out.append("  drop-down list:");
            for (int i = 0; i < spinner.getCount(); i++) out.append(i == 0 ? " \"" : ", \"").append(clip(String.valueOf(spinner.getItemAtPosition(i)))).append('"');
            out.append('\n');
        }
        for (Dialog d : dialogs()) {
            CharSequence title = shadowOf(d).getTitle();
            List<MenuItem> menuItems = menuItems(d);
            if (!menuItems.isEmpty()) {
                out.append("  context menu").append(title == null || title.length() == 0 ? "" : " \"" + title + "\"").append(":\n");
                for (MenuItem item : menuItems) out.append("    ").append(item(item)).append('\n');
                continue;
            }
            out.append("  dialog").append(title == null || title.length() == 0 ? "" : " \"" + clip(title) + "\"").append(":\n");
            views(d.getWindow().getDecorView(), "    ", out);
        }
        Device.PermissionRequest request = device.openPermissionRequest();
        if (request != null) out.append("  permission request: ").append(String.join(", ", request.permissions)).append(" (allow / deny)\n");
        if (device.pending != null) out.append("  open in another app: ").append(describe(device.pending.intent)).append(" (pick PATH / cancel)\n");
        if (device.queuedWork() > 0) out.append("  (background work is waiting: wait runs it)\n");
        return out.toString();
    }

    String notifications() {
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        StringBuilder out = new StringBuilder();
        if (all.isEmpty()) out.append("no notifications\n");
        for (Notification n : all) {
            Bundle x = n.extras;
            out.append("notification");
            if (n.getChannelId() != null) out.append(" [").append(n.getChannelId()).append(']');
            out.append(": \"").append(clip(x.getCharSequence(Notification.EXTRA_TITLE, ""))).append('"');
            CharSequence text = x.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) out.append(" \"").append(clip(text)).append('"');
            int max = x.getInt(Notification.EXTRA_PROGRESS_MAX);
            if (x.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) out.append(" (busy)");
            else if (max > 0) out.append(" (").append(x.getInt(Notification.EXTRA_PROGRESS)).append('/').append(max).append(')');
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) out.append(" ongoing");
            out.append('\n');
        }
        return out.toString();
    }

    /** Draws the top activity and the dialogs over it into a PNG; false when no screen shows. */
    boolean shot(File file) throws IOException {
        Device.Task top = device.top();
        if (top == null) return false;
        View root = top.activity.getWindow().getDecorView();
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), root);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return true;
    }

    private void draw(Canvas canvas, View root) {
        int w = root.getWidth(), h = root.getHeight();
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            // Each dialog is drawn in the middle of the screen over a dark overlay, whatever
            // gravity or position its window asks for; on Android a dialog window is placed by its
            // layout parameters, so a dialog set to the bottom or the top shows there.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
    }

    // ---- views

    private void views(View v, String indent, StringBuilder out) {
        // a snackbar has a line of its own
        if (!v.isShown() || offPage(v) || v instanceof SnackbarContentLayout) return;
        if (v instanceof NavigationView) {
            NavigationView nav = (NavigationView) v;
            for (int i = 0; i < nav.getHeaderCount(); i++) views(nav.getHeaderView(i), indent, out);
            items(indent + "drawer (open):", nav.getMenu(), out);
            return;
        }
        String line = describe(v);
        if (line != null) out.append(indent).append(line).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), indent, out);
        }
    }

    /** One line for a view that shows text or state, or that can be clicked and has a name; else null. */
    private String describe(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) s.append(" \"").append(clip(text)).append('"');
            else if (v instanceof EditText) s.append(" \"\"");
            CharSequence hint = ((TextView) v).getHint();
            if (v instanceof EditText && hint != null && hint.length() > 0) s.append(" hint \"").append(clip(hint)).append('"');
        }
        if (v instanceof Checkable && checkable(v)) s.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof RatingBar) s.append(" (").append(((RatingBar) v).getRating()).append('/').append(((RatingBar) v).getNumStars()).append(')');
        else if (v.getClass().getSimpleName().equals("SimpleRatingBar")) s.append(" (").append(rating(v)).append("/5)");
        else if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            s.append(p.isIndeterminate() ? " (busy)" : " (" + p.getProgress() + "/" + p.getMax() + ")");
        }
        String id = idName(v.getId());
        CharSequence description = v.getContentDescription();
        boolean touchable = v.isClickable() || v.isLongClickable();
        if (s.length() == 0 && description != null && description.length() > 0 && (touchable || id != null)) {
            s.append(" (").append(clip(description)).append(')');
        }
        if (s.length() == 0 && !(touchable && id != null && !(v instanceof AdapterView) && !(v instanceof RecyclerView))) return null;
        if (!v.isEnabled()) s.append(" disabled");
        return (id != null ? id + ": " : "") + className(v.getClass()) + s;
    }

    /** The stars a SimpleRatingBar (a library view, no RatingBar) shows. */
    private static Object rating(View v) {
        try {
            return v.getClass().getMethod("getRating").invoke(v);
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    /** Material buttons and cards are Checkable but show a checked state only when made checkable. */
    private static boolean checkable(View v) {
        try {
            return (Boolean) v.getClass().getMethod("isCheckable").invoke(v);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return true;
        }
    }

    /**
     * The view an ID (resource entry name, android:NAME for the system's) or a "text" names, dialogs first;
     * ID#N or "text"#N: the N-th such view on the screen (e.g. the third row's checkBox1#3).
     */
    View find(String target) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) roots.add(dialogs.get(dialogs.size() - 1).getWindow().getDecorView());
        else if (device.top() != null) roots.add(device.top().activity.getWindow().getDecorView());
        int nth = 1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*[^#])#(\\d+)$").matcher(target);
        if (m.matches()) {
            target = m.group(1);
            nth = Integer.parseInt(m.group(2));
        }
        boolean text = target.startsWith("\"");
        String wanted = Device.unquote(target);
        int id = text ? 0 : id(wanted);
        for (View root : roots) {
            View v = id != 0 ? find(root, id, null, false, new int[]{nth}) : null;
            if (v == null) v = find(root, 0, wanted, false, new int[]{nth});
            if (v == null) v = find(root, 0, wanted, true, new int[]{nth});
            if (v != null) return v;
        }
        return null;
    }

    /** The left[0]-th view in v that has the id or text (counting down left[0]). */
    private static View find(View v, int id, String text, boolean ignoreCase, int[] left) {
        if (!v.isShown() || offPage(v)) return null;
        boolean match = id != 0 && v.getId() == id;
        if (text != null) {
            CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            if (t != null && same(t.toString(), text, ignoreCase)) match = true;
            if (v instanceof EditText && ((EditText) v).getHint() != null && same(((EditText) v).getHint().toString(), text, false)) match = true;
        }
        if (match && --left[0] == 0) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), id, text, ignoreCase, left);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A page of a ViewPager other than the one that shows (the pager keeps its neighbours laid out beside it). */
    private static boolean offPage(View v) {
        if (!(v.getParent() instanceof ViewPager) || ((ViewPager.LayoutParams) v.getLayoutParams()).isDecor) return false;
        ViewPager pager = (ViewPager) v.getParent();
        int left = pager.getScrollX(), right = left + pager.getWidth();
        return v.getRight() <= left || v.getLeft() >= right;
    }

    /** A text as the step wrote it: exactly, or with * standing for any characters (e.g. "*Music/Copies"). */
    static boolean same(String shown, String wanted, boolean ignoreCase) {
        if (ignoreCase) shown = shown.trim();
        if (!wanted.contains("*")) return ignoreCase ? shown.equalsIgnoreCase(wanted) : shown.equals(wanted);
        StringBuilder pattern = new StringBuilder(ignoreCase ? "(?is)" : "(?s)");
        for (String part : wanted.split("\\*", -1)) pattern.append(java.util.regex.Pattern.quote(part)).append(".*");
        pattern.setLength(pattern.length() - 2);
        return shown.matches(pattern.toString());
    }

    static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = first(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View openDrawer(DrawerLayout drawers) {
        for (int i = 0; i < drawers.getChildCount(); i++) {
            View child = drawers.getChildAt(i);
            if (child.getLayoutParams() instanceof DrawerLayout.LayoutParams
                    && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0 && drawers.isDrawerOpen(child)) {
                return child;
            }
        }
        return drawers.isDrawerOpen(GravityCompat.START) ? drawers : null;
    }

    /** The dialogs that show over the top activity, the top one last. */
    List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        Device.Task top = device.top();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Activity owner = activity(d.getContext());
            // a dialog shown again (its activity stopped and restarted) is listed again by Robolectric
            if (d.isShowing() && (owner == null || top != null && owner == top.activity) && !showing.contains(d)) showing.add(d);
        }
        return showing;
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The spinner (of the top dialog, else of the screen) whose drop-down list shows, else null. */
    Spinner openSpinner() {
        List<Dialog> dialogs = dialogs();
        if (dialogs.isEmpty() && device.top() == null) return null;
        return openSpinner(dialogs.isEmpty() ? device.top().activity.getWindow().getDecorView()
                : dialogs.get(dialogs.size() - 1).getWindow().getDecorView());
    }

    private static Spinner openSpinner(View v) {
        if (!v.isShown()) return null;
        if (v instanceof Spinner && spinnerPopup(v, "isShowing") == Boolean.TRUE) return (Spinner) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Spinner found = openSpinner(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls a method without arguments (isShowing, dismiss) on the spinner's drop-down popup (Spinner's or AppCompatSpinner's). */
    static Object spinnerPopup(View spinner, String method) {
        for (Class<?> c = spinner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mPopup");
                f.setAccessible(true);
                Object popup = f.get(spinner);
                if (popup == null) continue;
                Method m = popup.getClass().getMethod(method);
                m.setAccessible(true);
                Object result = m.invoke(popup);
                if (result != Boolean.FALSE) return result == null ? Boolean.TRUE : result;
            } catch (NoSuchFieldException e) {
                // not at this level
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return Boolean.FALSE;
    }

    /** The items of a context menu that shows as a dialog (Android's MenuDialogHelper), else none. */
    private static List<MenuItem> menuItems(Dialog d) {
        List<MenuItem> items = new ArrayList<>();
        AbsListView list = first(d.getWindow().getDecorView(), AbsListView.class);
        if (list == null || list.getAdapter() == null) return items;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (!(o instanceof MenuItem)) return new ArrayList<>();
            items.add((MenuItem) o);
        }
        return items;
    }

    // ---- menus

    /** The options menu: the one of the action bar's toolbar, else the one Robolectric kept. */
    Menu optionsMenu(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        androidx.appcompat.widget.Toolbar bar = first(decor, androidx.appcompat.widget.Toolbar.class);
        if (bar != null && bar.getMenu().size() > 0) return bar.getMenu();
        android.widget.Toolbar platformBar = first(decor, android.widget.Toolbar.class);
        if (platformBar != null && platformBar.getMenu().size() > 0) return platformBar.getMenu();
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu != null && menu.size() > 0 ? menu : null;
    }

    private void items(String title, Menu menu, StringBuilder out) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) shown.add(item(item));
        }
        if (!shown.isEmpty()) out.append(title).append(' ').append(String.join(", ", shown)).append('\n');
    }

    private String item(MenuItem item) {
        String id = idName(item.getItemId());
        return (id == null ? "-" : id) + " \"" + clip(item.getTitle() == null ? "" : item.getTitle()) + "\""
                + (item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : "") + (item.isEnabled() ? "" : " disabled")
                + (item.hasSubMenu() ? " (submenu)" : "");
    }

    /** The visible item with that ID or "title", in the menu or its submenus. */
    MenuItem item(Menu menu, String target) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (matches(item, target)) return item;
            if (item.hasSubMenu()) {
                MenuItem found = item(item.getSubMenu(), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean matches(MenuItem item, String target) {
        String wanted = Device.unquote(target);
        if (!target.startsWith("\"") && item.getItemId() != 0 && item.getItemId() == id(wanted)) return true;
        return item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(wanted);
    }

    // ---- names

    /** The resource id of an ID name: the app's (and its libraries'), or the system's as android:NAME. */
    int id(String name) {
        Resources res = device.app.getResources();
        if (name.startsWith("android:")) return res.getIdentifier(name.substring(8), "id", "android");
        if (name.startsWith("@+id/") || name.startsWith("@id/")) name = name.substring(name.indexOf('/') + 1);
        int id = res.getIdentifier(name, "id", Device.PKG);
        return id != 0 ? id : res.getIdentifier(name, "id", "android");
    }

    String idName(int id) {
        if (id == View.NO_ID || id == 0 || (id >>> 24) == 0) return null;
        try {
            Resources res = device.app.getResources();
            String name = res.getResourceEntryName(id);
            return "android".equals(res.getResourcePackageName(id)) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String className(Class<?> c) {
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    static String clip(CharSequence text) {
        String s = text.toString().trim().replace("\n", "\\n");
        // Long texts are cut for the text screen. For example, a 120-character title becomes its
        // first 97 characters plus "...", which is 100 characters in all. A phone instead
        // ellipsizes or wraps text according to the view's own settings.
        return s.length() > 100 ? s.substring(0, 97) + "..." : s;
    }

    private static String toastText(Toast toast) {
        try {
            Object shadow = Shadow.extract(toast);
            Field f = shadow.getClass().getDeclaredField("text");
            f.setAccessible(true);
            Object text = f.get(shadow);
            if (text != null) return text.toString();
        } catch (ReflectiveOperationException e) {
            // a custom toast: its text is in its view
        }
        TextView view = toast.getView() == null ? null : first(toast.getView(), TextView.class);
        return view == null ? "" : view.getText().toString();
    }

    /** Notes the snackbars that show now over the top activity or its dialogs. */
    void noteSnackbars() {
        Device.Task top = device.top();
        if (top == null) return;
        List<View> roots = new ArrayList<>();
        roots.add(top.activity.getWindow().getDecorView());
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        for (View root : roots) noteSnackbars(root);
    }

    private void noteSnackbars(View v) {
        if (v instanceof SnackbarContentLayout) {
            if (v.isShown() && snackbarsSeen.add(v)) snackbars.add(((SnackbarContentLayout) v).getMessageView().getText().toString());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) noteSnackbars(g.getChildAt(i));
        }
    }

    /**
     * One frame of the display: the views that scroll or slide by themselves (drawers, scrollers) move on; with
     * draw, the screen is drawn too, which starts the animations that begin at their first drawing (check boxes).
     */
    void frame(boolean draw) {
        Device.Task top = device.top();
        if (top == null) return;
        View root = top.activity.getWindow().getDecorView();
        noteSnackbars();
        computeScroll(root);
        for (Dialog d : dialogs()) computeScroll(d.getWindow().getDecorView());
        if (!draw || root.getWidth() == 0 || root.getHeight() == 0) return;
        if (frameBuffer == null || frameBuffer.getWidth() != root.getWidth() || frameBuffer.getHeight() != root.getHeight()) {
            frameBuffer = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        draw(new Canvas(frameBuffer), root);
    }

    private static void computeScroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) computeScroll(g.getChildAt(i));
        }
    }

    /** An Intent in one line: action, data, type, target, extras. */
    static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.getAction() == null ? "(no action)" : intent.getAction());
        if (intent.getData() != null) s.append(' ').append(intent.getData());
        if (intent.getType() != null) s.append(" type ").append(intent.getType());
        if (intent.getComponent() != null) s.append(" to ").append(intent.getComponent().flattenToShortString());
        else if (intent.getPackage() != null) s.append(" to ").append(intent.getPackage());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Intent) s.append(" {").append(key).append(": ").append(describe((Intent) value)).append('}');
                else if (value instanceof Object[]) s.append(' ').append(key).append('=').append(java.util.Arrays.toString((Object[]) value));
                else s.append(' ').append(key).append('=').append(value instanceof CharSequence ? "\"" + clip((CharSequence) value) + "\"" : value);
            }
        }
        return s.toString();
    }
}
