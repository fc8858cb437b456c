/*
 * Shows the app's settings screen. The activity reads the stored theme, applies it, inflates the
 * layout with its toolbar and version line, and puts a header list of preferences in the settings
 * container. Picking a header entry goes through onPreferenceStartFragment, which swaps in that
 * entry's fragment on the back stack and sets the title; going back to the header resets the
 * title. The nested fragments cover playlist type, colour picker launch, m3u, smb modes and
 * default folders. They share static state with the activity: the preferences object and the
 * player flag are set in the activity's onCreate, so the activity must be created before any
 * fragment reads them. The smb mode switches are set by smb_pref and are then used by the static
 * disable methods.
 */
package com.weldelix.freenewplaylistmanager.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.weldelix.freenewplaylistmanager.ColorPicker;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.dialogs.SdCardPermissionDialog;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts every settings fragment in R.id.settings and handles fragment navigation for header
 * entries that name a fragment class.
 */
public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * One shared helper for all folder listeners, which call findDocumentFile on it to decide
     * whether to show the permission dialog.
     */
    private static final StorageUtils storageHelper = new StorageUtils();
    /**
     * Static so the nested fragments can read and write the same preferences file; null until the
     * activity's onCreate has run.
     */
    private static SharedPreferences preferences;
    /**
     * The four switch fields are static and stay null until smb_pref.onCreatePreferences assigns
     * them, so the three static disable methods must not run before that.
     */
    private static SwitchPreference nasSwitch;
    private static SwitchPreference smbM3uSwitch;
    private static SwitchPreference noShareSwitch;
    private static SwitchPreference serverNameSwitch;
    Context context;
    /**
     * Written at the start of each onCreate and read by playlist_pref and default_folders_pref to
     * decide which entries to show.
     */
    static boolean powerampAvailable;
    private final PowerampVersionChecker powerampVersionChecker = new PowerampVersionChecker();

    /**
     * when nas is chosen, some other settings must be set to false
     */
    public static void disableSmbM3uAndNoShare() {
        // The nas, smb m3u and noshare modes exclude each other; each disable method calls
        // setEnabled(false) on the two other modes.
        smbM3uSwitch.setEnabled(false);
        noShareSwitch.setEnabled(false);

    }

    /**
     * when smb m3u is chosen, some other settings must be set to false
     */
    public static void disableNasAndNoShare() {
        // disable nas param if selected
        nasSwitch.setEnabled(false);
        // As well as disabling them, this method unchecks both other modes, so a stored nas or
        // noshare value is cleared while smb m3u is on.
        nasSwitch.setChecked(false);
        noShareSwitch.setEnabled(false);
        noShareSwitch.setChecked(false);
    }

    /**
     * when noshare is chosen, some other settings must be set to false
     */
    public static void disableNasSmbM3uAndServerName() {
        // Besides the other two modes, noshare also calls setChecked(false) on the server name switch.
        nasSwitch.setEnabled(false);
        smbM3uSwitch.setEnabled(false);

        // also switch off the server name
        serverNameSwitch.setChecked(false);
    }

    /**
     * Handles the toolbar Up action by going back one settings page while sub-pages are stacked,
     * and only falls back to the default Up behaviour on the header page.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // When popBackStackImmediate() returns true the call counts as handled here and super.onSupportNavigateUp() is skipped.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before any view exists, so the flag is ready by the time fragments build their
        // preference lists.
        powerampAvailable = powerampVersionChecker.isSupportedPowerampVersion(this);

        context = this;

        // get the theme from the preferences
        String currentTheme = getString(R.string.currentTheme);
        String my_preferences = getString(R.string.preferences);

        // Mode 0 is Context.MODE_PRIVATE; the same named file is later read by the fragments
        // through the static field.
        preferences = getSharedPreferences(my_preferences, 0);
        // With no stored theme, theme_default is used, so the default overlay is applied.
        String theme = preferences.getString(currentTheme, getString(R.string.theme_default));
        // finally apply the theme
        if (theme.equals(getString(R.string.theme_default))) {
            // Overlays are applied before super.onCreate and setContentView so that the inflated
            // views pick up the chosen colours. A stored value matching no known theme name leaves
            // the base theme unchanged.
            getTheme().applyStyle(R.style.OverlayThemeDefault, true);
        }
        if (theme.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }
        if (theme.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);
        }
        if (theme.equals(getString(R.string.theme_blue))) {
            getTheme().applyStyle(R.style.OverlayThemeBlue, true);
        }
        if (theme.equals(getString(R.string.theme_red))) {
            getTheme().applyStyle(R.style.OverlayThemeRed, true);
        }
        if (theme.equals(getString(R.string.theme_green))) {
            getTheme().applyStyle(R.style.OverlayThemeGreen, true);
        }
        if (theme.equals(getString(R.string.theme_lime))) {
            getTheme().applyStyle(R.style.OverlayThemeLime, true);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setTitle(R.string.title_activity_settings);

        // A null bundle means a fresh start, so the header fragment is added. On recreation the
        // FragmentManager restores the fragments itself, and only the title has to be put back
        // from the value saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, new HeaderFragment())
                    .commit();
        } else {
            setTitle(savedInstanceState.getCharSequence("settingsActivityTitle"));
        }
        // onPreferenceStartFragment replaces the title with the sub-page's title; once the back
        // stack is empty again, the header is showing and the generic settings title is restored.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(R.string.title_activity_settings);
                }
            }
        });

        // toolbar with home (arrow) button
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        try {
            setSupportActionBar(myToolbar);
            // getSupportActionBar() returns the toolbar just set; the try block catches any
            // exception from these calls and only prints it, so the screen still opens.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // get the version number for display
        String versionName = null;
        int apiLevel = 0;
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;

            apiLevel = Build.VERSION.SDK_INT;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv_version = findViewById(R.id.textVersion);
        // Produces two lines: the version label followed by the version name, then the SDK level
        // after "api :".
        tv_version.setText(getString(R.string.version) + ": " + versionName + "\napi :" + apiLevel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The home button closes the whole settings activity, even while a sub-page is open,
            // and returns true to consume the event.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the current title, which may be a sub-page title, under the key that onCreate
        // reads back on recreation.
        savedInstanceState.putCharSequence("settingsActivityTitle", getTitle());
    }

    /**
     * opens the fragment of the selected settings header
     *
     * @param caller the first level fragment
     * @param pref   the selected settings
     * @return true
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // The extras and the fragment class name both come from the selected preference's XML
        // attributes.
        Bundle args = pref.getExtras();
        // The class is created by name through the FragmentFactory, so the named class must be one
        // of the public static fragments with a no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        // The header fragment is set as target, and addToBackStack(null) lets Back or Up return to
        // it.
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        // Shows the sub-page's title; the back-stack listener in onCreate resets it once the stack
        // is empty again.
        setTitle(pref.getTitle());
        return true;
    }


    /**
     * Root list of settings categories loaded from preference_headers; entries there that name a
     * fragment are opened by onPreferenceStartFragment.
     */
    public static class HeaderFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_headers, rootKey);
        }

    }

    /**
     * fragment for the playlist settings
     */
    public static class playlist_pref extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.pref_playlist_settings, rootKey);
            // Found by its resource key; the rest of the method assumes this ListPreference exists
            // in pref_playlist_settings.
            ListPreference pref_playlist = findPreference(getString(R.string.set_playlist_pref_key));


            // fill the spinner in playlist settings
            if (powerampAvailable) {
                // The same array goes to setEntries and setEntryValues, so shown text and stored value are the same
                // string, index for index. Without the supported player only two choices are
                // offered, and the default changes with them.
                CharSequence[] entries = new CharSequence[]{getString(R.string.poweramp), getString(R.string.android), getString(R.string.m3u)};
                // Both branches set the same three things, so the list and its default always
                // match the player flag read at creation.
                pref_playlist.setDefaultValue(getString(R.string.poweramp));
                pref_playlist.setEntries(entries);
                pref_playlist.setEntryValues(entries);
            } else {
                CharSequence[] entries = new CharSequence[]{getString(R.string.android), getString(R.string.m3u)};
                pref_playlist.setDefaultValue(getString(R.string.android));
                pref_playlist.setEntries(entries);
                pref_playlist.setEntryValues(entries);
            }

            // when a new value has been chosen in the spinner, show it
            pref_playlist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the new value be stored; the summary is updated only on
                    // change, not when the page first loads.
                    pref_playlist.setSummary(newValue.toString());

                    return true;
                }
            });
        }
    }

    /**
     * Has no preferences of its own: onCreatePreferences is empty, and creating the fragment only
     * opens the ColorPicker activity.
     */
    public static class color_prefs extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent nasIntent = new Intent(getContext(), ColorPicker.class);
            // FLAG_ACTIVITY_NO_HISTORY keeps ColorPicker out of the task's history once the user
            // leaves it, so returning goes back to this activity.
            nasIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(nasIntent);

        }
    }

    public static class other_prefs extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.pref_other, rootKey);
        }
    }

    /**
     * fragment for m3u settings
     */
    public static class m3u_pref extends PreferenceFragmentCompat {

        /**
         * Static fields that are assigned each time the page builds its preferences and then read
         * by the switch listener below.
         */
        private static ListPreference m3uRelativePref;
        private static SwitchPreference m3uSwitch;

        // called at creation
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.pref_m3u, rootKey);

            m3uRelativePref = (ListPreference) findPreference(getString(R.string.m3u_relative_setting));
            m3uSwitch = (SwitchPreference) findPreference(getString(R.string.m3usetting));
            // Ties the relative-path list to the m3u switch: it is enabled only while the switch
            // is being turned on.
            m3uSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the switch's new Boolean; equals(true) compares it with the
                    // autoboxed Boolean.TRUE.
                    if (newValue.equals(true)) {
                        m3uRelativePref.setEnabled(true);
                    } else {
                        m3uRelativePref.setEnabled(false);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * fragment for samba settings
     */
    public static class smb_pref extends PreferenceFragmentCompat {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        // called at creation
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.pref_smb, rootKey);
            // The four switches are written into the activity's static fields here; the static
            // disable methods rely on this having run.
            smbM3uSwitch = (SwitchPreference) findPreference(getString(R.string.smbm3usetting));
            nasSwitch = (SwitchPreference) findPreference(getString(R.string.smbm3uNassetting));
            noShareSwitch = (SwitchPreference) findPreference(getString(R.string.smbm3uNoShare_setting));
            serverNameSwitch = (SwitchPreference) findPreference(getString(R.string.servername_setting));

            // Brings the enabled states in line with stored values. The checks run in order, so if
            // smb m3u and nas were both stored as on, disableNasAndNoShare unchecks nas first, and
            // the nas check that follows then sees false and is skipped.
            if (smbM3uSwitch.isChecked()) {
                disableNasAndNoShare();
            }
            if (nasSwitch.isChecked()) {
                disableSmbM3uAndNoShare();
            }
            if (noShareSwitch.isChecked()) {
                disableNasSmbM3uAndServerName();
            }

            nasSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // When a mode is switched off, setEnabled(true) is called on both other modes,
                    // mirroring the setEnabled(false) calls made when it is switched on.
                    if (newValue.equals(true)) {

                        // disable smb param if checked
                        smbM3uSwitch.setEnabled(false);
                        // disable noshare
                        noShareSwitch.setEnabled(false);
                    } else {
                        smbM3uSwitch.setEnabled(true);
                        noShareSwitch.setEnabled(true);
                    }
                    // Every listener here returns true, so the new value is always accepted and
                    // stored.
                    return true;
                }
            });
            smbM3uSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.equals(true)) {
                        // disable nas param if selected
                        nasSwitch.setEnabled(false);
                        // Turning smb m3u on unchecks nas and noshare as well as disabling them.
                        nasSwitch.setChecked(false);
                        //disable noshare
                        noShareSwitch.setEnabled(false);
                        noShareSwitch.setChecked(false);

                    } else {
                        // Turning a mode off re-enables both other modes, whatever their checked
                        // state.
                        nasSwitch.setEnabled(true);
                        noShareSwitch.setEnabled(true);
                    }
                    return true;
                }
            });
            noShareSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.equals(true)) {
                        // disable nas param if selected
                        nasSwitch.setEnabled(false);
                        // disable smbm3u
                        smbM3uSwitch.setEnabled(false);
                        // also switch off the server name
                        serverNameSwitch.setChecked(false);

                    } else {
                        nasSwitch.setEnabled(true);
                        smbM3uSwitch.setEnabled(true);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * fragment for folder settings
     */
    public static class default_folders_pref extends PreferenceFragmentCompat {

        /**
         * Static fields that are reassigned each time this page builds its preferences and read
         * later by the change listeners.
         */
        private static ListPreference externalSdcardPref;
        private static EditTextPreference m3uExportFolderPref;
        private static EditTextPreference localMusicFolderPref;
        private static EditTextPreference sdcardMusicFolderPref;
        private static EditTextPreference smartqExportFolderPref;
        private static EditTextPreference ratingsExportFolderPref;
        private static EditTextPreference nasPlaylistFolderPref;
        private static EditTextPreference nasMusicFolderPref;

        // called at creation
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.pref_default_folders, rootKey);

            // get and set default paths
            final String internalMemoryPath = StorageUtils.getInternalStoragePath();
            // Default used when no m3u export folder has been stored, for example "<internal
            // path>/<default_folder>/". Several other folder fields also start from this default.
            String m3uExportPath = preferences.getString(getString(R.string.pref_m3u_export_folder), internalMemoryPath + "/" + getString(R.string.default_folder) + "/");

            externalSdcardPref = (ListPreference) findPreference(getString(R.string.pref_external_sdcard));
            m3uExportFolderPref = (EditTextPreference) findPreference(getString(R.string.pref_m3u_export_folder));
            ratingsExportFolderPref = (EditTextPreference) findPreference(getString(R.string.pref_ratings_export_folder));
            localMusicFolderPref = (EditTextPreference) findPreference(getString(R.string.pref_local_music_folder));
            sdcardMusicFolderPref = (EditTextPreference) findPreference(getString(R.string.pref_sdcard_music_folder));
            nasPlaylistFolderPref = (EditTextPreference) findPreference(getString(R.string.pref_nas_playlist_folder));
            nasMusicFolderPref = (EditTextPreference) findPreference(getString(R.string.pref_nas_music_folder));
            smartqExportFolderPref = (EditTextPreference) findPreference(getString(R.string.pref_smartq_local_export_folder));
            // Without a supported player the ratings export folder is hidden, but its listener
            // below is still registered.
            if (!powerampAvailable) {
                ratingsExportFolderPref.setVisible(false);
            }
            // fill the external sdcard list
            final MatrixCursor extSdCardPaths = StorageUtils.buildVolumeCursor(getContext());
            // A null or empty cursor means no external volume was found, so both sd card entries
            // are hidden in the else branch.
            if (extSdCardPaths != null && extSdCardPaths.moveToFirst()) {
                List<String> list_displayName = new ArrayList<>();
                List<String> listPath = new ArrayList<>();

                extSdCardPaths.moveToFirst();
                // first of all save all the sdcards found
                while (!extSdCardPaths.isAfterLast()) {
                    // Column names come from string resources. Each row adds one label and one
                    // path at the same index, so entries and entryValues stay aligned.
                    String m = extSdCardPaths.getString(extSdCardPaths.getColumnIndex(getContext().getString(R.string.mount)));
                    // Label padded with two spaces on each side, for example "  Card - /storage/X
                    // " for display name "Card" and mount "/storage/X".
                    String d = "  " + extSdCardPaths.getString(extSdCardPaths.getColumnIndex(getContext().getString(R.string.displayname))) + " - " + m + "  ";
                    list_displayName.add(d);
                    listPath.add(m);
                    extSdCardPaths.moveToNext();
                }
                // fill the spinner
                CharSequence[] displayName = list_displayName.toArray(new CharSequence[list_displayName.size()]);
                CharSequence[] path = listPath.toArray(new CharSequence[listPath.size()]);

                externalSdcardPref.setEntries(displayName);
                // Only the mount path is stored as the chosen value; the longer label is for
                // display.
                externalSdcardPref.setEntryValues(path);
            } else {
                externalSdcardPref.setVisible(false);
                sdcardMusicFolderPref.setVisible(false);
            }


            // 0. external sdcard
            // show the stored path of the selected card
            String sdCardPathString = preferences.getString(getString(R.string.pref_external_sdcard), null);
            if (sdCardPathString != null) {
                externalSdcardPref.setSummary(sdCardPathString);
            }

            // 1. m3u creation
            // the folder field
            String m3uFolderString = preferences.getString(getString(R.string.pref_m3u_export_folder), null);
            // getText() is null when nothing is stored for this key. In that case setText stores
            // the default; otherwise the summary shows the value read from the shared preferences
            // file. The same pattern is repeated for each folder below.
            if (m3uExportFolderPref.getText() == null) {
                m3uExportFolderPref.setText(m3uExportPath);
            } else {
                m3uExportFolderPref.setSummary(m3uFolderString);
            }

            // ratings export
            String ratingFolderString = preferences.getString(getString(R.string.pref_ratings_export_folder), null);
            if (ratingsExportFolderPref.getText() == null) {
                // With no stored ratings folder, the m3u default is used for it too.
                ratingsExportFolderPref.setText(m3uExportPath);
            } else {
                ratingsExportFolderPref.setSummary(ratingFolderString);
            }

            // 2. fill the music folder
            String localMusicFolder = preferences.getString(getString(R.string.pref_local_music_folder), null);
            // A stored value of exactly "/" is treated like an unset one and replaced by
            // "<internal path>/Music/".
            if ((localMusicFolderPref.getText() == null) || "/".equals(localMusicFolderPref.getText())) {
                localMusicFolderPref.setText(internalMemoryPath + "/Music/");
            } else {
                localMusicFolderPref.setSummary(localMusicFolder);
            }

            // 3. fill the sdcard music folder
            String sdmusicFolder = preferences.getString(getString(R.string.pref_sdcard_music_folder), null);
            if (sdcardMusicFolderPref.getText() == null) {
                // The default sd card music folder is built from the chosen card path or, if none
                // is stored, from StorageUtils.getSdCardPath, for example "/storage/X" becomes
                // "/storage/X/Music/".
                String sdcardParent = preferences.getString(getContext().getString(R.string.pref_external_sdcard), StorageUtils.getSdCardPath(getContext()));
                sdcardMusicFolderPref.setText(sdcardParent + "/Music/");
            } else {
                sdcardMusicFolderPref.setSummary(sdmusicFolder);
            }

            // 4.1 nas playlist folder
            String nasPlaylistString = preferences.getString(getString(R.string.pref_nas_playlist_folder), null);
            if (nasPlaylistFolderPref.getText() == null) {
                // Both nas folders default to the local m3u export path when unset.
                nasPlaylistFolderPref.setText(m3uExportPath);
            } else {
                nasPlaylistFolderPref.setSummary(nasPlaylistString);
            }

            // 4.2 nas music folder
            String nasMusicString = preferences.getString(getString(R.string.pref_nas_music_folder), null);
            if (nasMusicFolderPref.getText() == null) {
                nasMusicFolderPref.setText(m3uExportPath);
            } else {
                nasMusicFolderPref.setSummary(nasMusicString);
            }

            // 6. SmartQ M3U folder
            String smartqM3uExportFolder = preferences.getString(getString(R.string.pref_smartq_local_export_folder), null);
            if (smartqExportFolderPref.getText() == null) {
                smartqExportFolderPref.setText(m3uExportPath);
            } else {
                smartqExportFolderPref.setSummary(smartqM3uExportFolder);
            }


            // Prepare bundle for when permission is needed
            final Bundle args = new Bundle();
            args.putString("BUTTON", getString(R.string.set_sdcard_permissions));
            args.putInt("ACTION_CODE", 0);
            // The parent FragmentManager is the one that hosts this page, and it is used to show
            // the permission dialogs.
            final FragmentManager fm = getParentFragmentManager();
            final String internalPath = StorageUtils.getInternalStoragePath();


            // on new values update the preferences
            // EXTERNAL SDCARD
            externalSdcardPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The listener writes the new card path itself; returning true then lets the
                    // preference store the same value as well.
                    preferences.edit().putString(getString(R.string.pref_external_sdcard), newValue.toString()).apply();
                    // check default music folder, change it if not on the sd card.
                    String musicFolderValue = preferences.getString(getString(R.string.pref_sdcard_music_folder), internalMemoryPath + "/" + getString(R.string.default_folder) + "/");
                    // If the stored sd card music folder is not under the new card, it is reset to
                    // the card root. For example, "/storage/A/Music/" with new card "/storage/B"
                    // becomes "/storage/B/".
                    if (!musicFolderValue.startsWith(newValue.toString())) {
                        String sdcardMusic = newValue.toString() + "/";
                        preferences.edit().putString(getString(R.string.pref_sdcard_music_folder), sdcardMusic).apply();
                    }
                    // Unlike the folder fields, the card summary is refreshed on change.
                    externalSdcardPref.setSummary(newValue.toString());
                    return true;
                }
            });

            // M3U folder
            m3uExportFolderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preferences.edit().putString(getString(R.string.pref_m3u_export_folder), newValue.toString()).apply();

                    // check the permissions
                    File myFile = new File(newValue.toString());
                    String sdcardPath = preferences.getString(getContext().getString(R.string.pref_external_sdcard), StorageUtils.getSdCardPath(getContext()));
                    if (storageHelper.findDocumentFile(myFile, getContext()) == null) {
                        // The dialog message is the chosen path plus the defaults hint, followed
                        // by the internal and sd card roots on separate lines.
                        String comment = newValue.toString() + getString(R.string.setpermissions_defaults) +
                                "\nInternal memory : \n" + internalPath + "\nExternal memory : \n" + sdcardPath;
                        args.putString("COMMENT", comment);

                        SdCardPermissionDialog alertDialog = new SdCardPermissionDialog();
                        alertDialog.setArguments(args);
                        alertDialog.show(fm, "ACTION_CODE");
                    }
                    return true;
                }
            });
            //LOCAL MUSIC FOLDER
            localMusicFolderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preferences.edit().putString(getString(R.string.pref_local_music_folder), newValue.toString()).apply();

                    // check the permissions
                    File myFile = new File(newValue.toString());
                    if (storageHelper.findDocumentFile(myFile, getContext()) == null) {
                        String sdcardPath = preferences.getString(getContext().getString(R.string.pref_external_sdcard), StorageUtils.getSdCardPath(getContext()));
                        String comment = newValue.toString() + getString(R.string.setpermissions_defaults) +
                                "\nInternal memory : \n" + internalPath + "\nExternal memory : \n" + sdcardPath;
                        args.putString("COMMENT", comment);
                        SdCardPermissionDialog alertDialog = new SdCardPermissionDialog();
                        alertDialog.setArguments(args);
                        alertDialog.show(fm, "ACTION_CODE");
                    }

                    return true;
                }
            });

            // SDCARD MUSIC FOLDER
            sdcardMusicFolderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preferences.edit().putString(getString(R.string.pref_sdcard_music_folder), newValue.toString()).apply();


                    // check the permissions
                    File myFile = new File(newValue.toString());
                    if (storageHelper.findDocumentFile(myFile, getContext()) == null) {
                        String sdcardPath = preferences.getString(getContext().getString(R.string.pref_external_sdcard), StorageUtils.getSdCardPath(getContext()));
                        String comment = newValue.toString() + getString(R.string.setpermissions_defaults) +
                                "\nInternal memory : \n" + internalPath + "\nExternal memory : \n" + sdcardPath;
                        args.putString("COMMENT", comment);

                        SdCardPermissionDialog alertDialog = new SdCardPermissionDialog();
                        alertDialog.setArguments(args);
                        alertDialog.show(fm, "ACTION_CODE");
                    }
                    return true;
                }
            });

            // NAS PLAYLIST FOLDER
            nasPlaylistFolderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The nas folders are saved without a permission check.
                    preferences.edit().putString(getString(R.string.pref_nas_playlist_folder), newValue.toString()).apply();
                    return true;
                }
            });

            // NAS MUSIC FOLDER
            nasMusicFolderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preferences.edit().putString(getString(R.string.pref_nas_music_folder), newValue.toString()).apply();
                    return true;
                }
            });

            // SMARTQ EXPORT FOLDER
            smartqExportFolderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The export folder stored under pref_smartq_local_export_folder is saved and
                    // checked the same way as the m3u export folder.
                    preferences.edit().putString(getString(R.string.pref_smartq_local_export_folder), newValue.toString()).apply();

                    // check the permissions
                    File myFile = new File(newValue.toString());
                    if (storageHelper.findDocumentFile(myFile, getContext()) == null) {
                        String sdcardPath = preferences.getString(getContext().getString(R.string.pref_external_sdcard), StorageUtils.getSdCardPath(getContext()));
                        String comment = newValue.toString() + getString(R.string.setpermissions_defaults) +
                                "\nInternal memory : \n" + internalPath + "\nExternal memory : \n" + sdcardPath;
                        args.putString("COMMENT", comment);

                        SdCardPermissionDialog alertDialog = new SdCardPermissionDialog();
                        alertDialog.setArguments(args);
                        alertDialog.show(fm, "ACTION_CODE");
                    }
                    return true;
                }
            });

            // RATINGS EXPORT FOLDER
            ratingsExportFolderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // This listener also runs when the ratings field is hidden, but a hidden field
                    // cannot be edited, so it never fires then.
                    preferences.edit().putString(getString(R.string.pref_ratings_export_folder), newValue.toString()).apply();

                    // check the permissions
                    File myFile = new File(newValue.toString());
                    if (storageHelper.findDocumentFile(myFile, getContext()) == null) {
                        String sdcardPath = preferences.getString(getContext().getString(R.string.pref_external_sdcard), StorageUtils.getSdCardPath(getContext()));
                        String comment = newValue.toString() + getString(R.string.setpermissions_defaults) +
                                "\nInternal memory : \n" + internalPath + "\nExternal memory : \n" + sdcardPath;
                        args.putString("COMMENT", comment);

                        SdCardPermissionDialog alertDialog = new SdCardPermissionDialog();
                        alertDialog.setArguments(args);
                        alertDialog.show(fm, "ACTION_CODE");
                    }
                    return true;
                }
            });
        }

    }
}
