/*
 * Checks how the app opens and what its main screen offers, starting from the launcher activity
 * rather than from the main screen itself. start answers the launcher's storage permission
 * requests with allow or deny and builds the main screen from the intent the launcher sends;
 * MainScreenJobsTest reuses it. The tests compare the pager's tab titles, the intents and dialogs
 * the drawer items produce, and the app closing on refusal.
 */
package com.weldelix.freenewplaylistmanager.android;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.weldelix.freenewplaylistmanager.FilePickerActivity;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.android.library.showallMusicActivity;
import com.weldelix.freenewplaylistmanager.changelog;
import com.weldelix.freenewplaylistmanager.criteria.criteriaActivity;
import com.weldelix.freenewplaylistmanager.criteria.criteriaActivity_poweramp;
import com.weldelix.freenewplaylistmanager.criteria.queryedit_background;
import com.weldelix.freenewplaylistmanager.folders.browseLocalFoldersActivity;
import com.weldelix.freenewplaylistmanager.folders.browseShareFolderActivity;
import com.weldelix.freenewplaylistmanager.licenses;
import com.weldelix.freenewplaylistmanager.preferences.SettingsActivity;
import com.weldelix.freenewplaylistmanager.startUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Sets up the device with or without poweramp, then runs start with the given answer.
     */
    private static PlaylistMainActivity install(boolean poweramp, boolean allow) {
        Host.install(RuntimeEnvironment.getApplication(), null, poweramp);
        return start(allow);
    }

    /** Starts the launcher (on a device set up by Host.install), answers its storage request and returns the screen it opens (null: none). */
    public static PlaylistMainActivity start(boolean allow) {
        Application app = RuntimeEnvironment.getApplication();
        // a launcher that already holds storage access (a later start) opens the main screen without asking
        boolean held = app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        startUp launcher = Robolectric.buildActivity(startUp.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        // On a first start a request is required; with access already held, request may be null,
        // and the loop below then runs no pass, since null equals the null answered.
        if (!held) assertNotNull("the launcher asks for storage access", request);
        // the launcher asks for one permission at a time: each request is answered in turn
        for (ShadowActivity.PermissionsRequest answered = null; request != answered; request = shadowOf(launcher).getLastRequestedPermission()) {
            // Every permission in one request gets the same answer; granting them in the shadow
            // application first makes later checkSelfPermission calls agree with it.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
            // The answer may make the launcher ask again; the loop ends when
            // getLastRequestedPermission returns the request just answered. Two requests in a row
            // take two passes, and the third read returns the second request again.
            launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            answered = request;
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // the system's permission screen, started by the request, is not the app's
        while (next != null && next.getComponent() == null) next = shadowOf(launcher).getNextStartedActivity();
        // Both answers must finish the launcher; a refusal starts no screen, so start returns
        // null.
        assertTrue("the launcher closes once answered", launcher.isFinishing());
        if (next == null) return null;
        assertEquals(PlaylistMainActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch started activities, so the main screen is built from the
        // launcher's own intent, extras included.
        PlaylistMainActivity main = Robolectric.buildActivity(PlaylistMainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /**
     * Reads the pager's page titles in order; String.valueOf turns a null title into the text
     * null.
     */
    private static List<String> tabs(PlaylistMainActivity main) {
        ViewPager pager = main.findViewById(R.id.viewpagercontainer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    @Test
    public void allowOpensTheMainScreenWithoutAPowerampTab() {
        PlaylistMainActivity main = install(false, true);
        // Without poweramp there are exactly three tabs, in this order.
        assertEquals(Arrays.asList("android", "m3u", "smb"), tabs(main));
        // the first tab is the Android playlists, and the tab's own menu shows
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PlaylistFragment));
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.android_merge_playlists));
    }

    @Test
    public void withPowerampThePowerampTabComesFirst() {
        PlaylistMainActivity main = install(true, true);
        // With poweramp its tab is added in front of the same three.
        assertEquals(Arrays.asList("poweramp", "android", "m3u", "smb"), tabs(main));
        // the first start chose Poweramp playlists, so the criteria item opens the Poweramp criteria screen
        assertEquals(main.getString(R.string.poweramp), main.getSharedPreferences(main.getString(R.string.preferences), 0)
                .getString(main.getString(R.string.set_playlist_pref_key), null));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.criteria));
        assertEquals(criteriaActivity_poweramp.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusalClosesTheApp() {
        // Denying storage must leave the launcher finishing without opening the main screen.
        assertNull(install(false, false));
    }

    /**
     * A resolvable activity to register as the handler for the help link's view intent.
     */
    private static android.content.pm.ResolveInfo browser() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.example.browser";
        return info;
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        PlaylistMainActivity main = install(false, true);
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Each row pairs a drawer item with either the class of the activity it starts or, for an
        // intent with no component, its data string.
        Object[][] expected = {
                {R.id.list_albums, showallMusicActivity.class.getName()},
                {R.id.smart_playlists, queryedit_background.class.getName()},
                {R.id.criteria, criteriaActivity.class.getName()},
                {R.id.folder_smallest, browseLocalFoldersActivity.class.getName()},
                {R.id.folder_network, browseShareFolderActivity.class.getName()},
                {R.id.permissions, FilePickerActivity.class.getName()},
                {R.id.new_settings, SettingsActivity.class.getName()},
                {R.id.license, licenses.class.getName()},
                {R.id.changelog, changelog.class.getName()},
                {R.id.goldstar, "market://details?id=com.weldelix.freenewplaylistmanager"},
        };
        for (Object[] item : expected) {
            main.onNavigationItemSelected(drawer.findItem((Integer) item[0]));
            Intent sent = shadowOf(main).getNextStartedActivity();
            // Explicit intents are compared by class name, and the rating item by its data URI.
            String where = sent.getComponent() != null ? sent.getComponent().getClassName() : sent.getDataString();
            assertEquals(item[1], where);
        }
        // the links open in a browser when there is one
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(main.getString(R.string.createplaylist_url))),
                browser());
        // Help is checked only after a browser has been registered for the createplaylist_url view
        // intent; the started intent must carry that URL.
        main.onNavigationItemSelected(drawer.findItem(R.id.help));
        assertEquals(main.getString(R.string.createplaylist_url), shadowOf(main).getNextStartedActivity().getDataString());

        main.onNavigationItemSelected(drawer.findItem(R.id.style));
        // The style item shows a dialog rather than starting an activity; its purple view marks it
        // as the theme chooser.
        Dialog themes = ShadowDialog.getLatestDialog();
        assertTrue(themes.isShowing());
        assertNotNull(themes.findViewById(R.id.purple));

        // Exit finishes the main screen itself.
        main.onNavigationItemSelected(drawer.findItem(R.id.exit));
        assertTrue(main.isFinishing());
    }
}
