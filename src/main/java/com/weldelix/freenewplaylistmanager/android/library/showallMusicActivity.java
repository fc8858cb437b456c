/*
 * Activity that applies a saved color theme, then shows four library pages in a ViewPager whose
 * positions 0 to 3 map to tracks, albums, artists and genres in getItem, getPageTitle and
 * onPrepareOptionsMenu alike, so those three switches must keep the same order. Tab titles are
 * computed by counting MediaStore rows each time a title is asked for. The fragments report
 * progress through listener callbacks that show or hide the shared progress bar. Playlist dialogs
 * hand their selections back through callbacks that pass them on to PlaylistSaver or
 * PlaylistWriter.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.PlaylistWriter;
import com.weldelix.freenewplaylistmanager.ProgressBarHelper;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsFoundDialog;
import com.weldelix.freenewplaylistmanager.libraries.PageTransformer;

import java.util.ArrayList;

/**
 * This activity shows the music library in four tabs: tracks, albums, artists and genres.
 * Each tab title shows the number of items found on the device, and each tab has its own options menu.
 */

public class showallMusicActivity extends AppCompatActivity
        implements
        PlaylistsFoundDialog.PlaylistsFoundListener,
        PlaylistsDialog.DialogDoneListener,
        PlaylistPickerDialog.PlaylistDialogListener,
        PlaylistPickerDialog2.PlaylistChosenListener,
        AlbumsFragment.ReadyListener,
        ArtistsFragment.OnDataLoadedListener,
        ShowAllTracksFragment.ExportListener, GenreFragment.OnDataLoadedListener
{


    private ViewPager viewPager;
    private LibraryPagerAdapter pagerAdapter;
    /**
     * Set to this activity in onCreate; the playlist callbacks and the pager titles read it, so
     * they depend on onCreate having run first.
     */
    private Context context;
    private SharedPreferences preferences;
    private String themeKey;
    private String theme;
    SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();
    private final PlaylistSaver playlistWriter = new PlaylistSaver();
    private final PlaylistWriter playlistGroupWriter = new PlaylistWriter();
    private final ProgressBarHelper progressHelper = new ProgressBarHelper();

    /**
     * Assigned from the layout in onCreate; both progress callbacks pass it to ProgressBarHelper.
     */
    ProgressBar progressBar;

    @Override
    public void onDataReady() {
        // Hide the spinner when data is ready
        progressHelper.hide(progressBar);
    }
    /**
     * Shows the spinner when an export begins; within this class only onDataReady hides it again.
     */
    @Override
    public void onExportStarted() {
        progressHelper.show(progressBar);
    }
    @Override
    public void onPlaylistCreated(ArrayList<Long> audio_id_list, ArrayList<String> audioPaths, String playlistName)
    {
        // Calls savePlaylist once per audio id, each time with the whole audioPaths list, the same
        // name and a null last argument; ids 5, 9 and 12 give three calls with the id strings "5",
        // "9" and "12". An empty id list writes nothing.
        int playlistSize = audio_id_list.size();
        for (int i = 0; i < playlistSize; i++) {
            long id = audio_id_list.get(i);
            String sid = Long.toString(id);
            playlistWriter.savePlaylist(context, sid, audioPaths, playlistName,null);
        }
    }

    @Override
    public void onPlaylistsChosen(ArrayList<String> playlistPaths, ArrayList<String>
            audioPaths, String playlistName)
    {
        // Passes every chosen playlist path and the tracks to PlaylistWriter in a single call.
        playlistGroupWriter.createPlaylist(context, playlistPaths, audioPaths, playlistName);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check the saved preferences and set the theme accordingly //
        context = this;
        themeKey = getString(R.string.currentTheme);
        preferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        // Reads the saved theme name; null means no theme has been stored yet.
        theme = preferences.getString(themeKey, null);
        if (theme == null) {
            // No theme saved yet: store the default theme
            SharedPreferences.Editor editor = preferences.edit();
            String defaultTheme = context.getString(R.string.theme_default);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the read on the next line already returns the default.
            editor.putString(themeKey, defaultTheme).apply();
            theme = preferences.getString(themeKey, null);
        }
        // Overlay styles must be applied before setContentView so that views inflated from the
        // layout pick up the themed attributes; a theme name that matches none of these checks
        // leaves the base theme unchanged.
        if (theme.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }

        if (theme.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);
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

		// End of theme selection
        setContentView(R.layout.allmusicmain);
        progressBar = findViewById(R.id.progressBar);
        Toolbar toolbar = this.findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        // getSupportActionBar may return null; the catch logs the failure and the activity
        // continues without the up arrow.
        try {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pagerAdapter = new LibraryPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.viewpagercontainer);
        viewPager.setAdapter(pagerAdapter);
        // With reverseDrawingOrder true, ViewPager draws the pages from last to first while this
        // transformer animates them.
        ViewPager.PageTransformer pageTransformer = new PageTransformer();
        boolean reverseDrawingOrder = true;
        viewPager.setPageTransformer(reverseDrawingOrder, pageTransformer);
        // Keeps up to two pages on each side of the current one loaded: from page 1 all four stay
        // loaded, while from page 0 page 3 falls outside the limit and may be released, to be
        // rebuilt when the user scrolls back to it.
        int maxPages = 2;
        viewPager.setOffscreenPageLimit(maxPages);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {}

            @Override
            public void onPageSelected(int arg0)
            {
                viewPager.getCurrentItem();
            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {
            }
        });

    } // End of CREATE

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The home button closes the activity and returns false; the settings item is reported as
     * handled without doing anything here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return false;
        }

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt from scratch for whichever page is current when the menu is
        // prepared; pages 2 and 3 share the artists menu, and any other position leaves the menu
        // untouched.
        int id = viewPager.getCurrentItem();
        switch (id) {
            case 0:
                menu.clear();
                getMenuInflater().inflate(R.menu.create_tracks_playlist, menu);
                break;
            case 1:
                menu.clear();
                getMenuInflater().inflate(R.menu.create_album_playlist, menu);
                break;
            case 2:
                menu.clear();
                getMenuInflater().inflate(R.menu.allartists_menu, menu);
                break;
            case 3:
                menu.clear();
                getMenuInflater().inflate(R.menu.allartists_menu, menu);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fixed four-page adapter; FragmentPagerAdapter keeps the fragments it created in the fragment
     * manager and calls getItem only for a position that has none yet.
     */
    public class LibraryPagerAdapter extends FragmentPagerAdapter {
        public LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each title runs a full MediaStore query with no projection or filter, takes the row
            // count and closes the cursor, on whatever thread asks for the title. With 120 tracks,
            // position 0 yields "120 " followed by the tracks title string. A null cursor counts
            // as 0, and a position outside 0 to 3 returns null.
            int count;
            ContentResolver resolver = getContentResolver();
            switch (position) {
                case 0: // Tracks
                    Cursor cursorTracks = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                    count = (cursorTracks != null) ? cursorTracks.getCount() : 0;
                    if (cursorTracks != null) {
                        cursorTracks.close();
                    }
                    return count + " " + context.getString(R.string.title_tracks);
                case 1: // Albums
                    Cursor cursorAlbums = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
                    count = (cursorAlbums != null) ? cursorAlbums.getCount() : 0;
                    if (cursorAlbums != null) {
                        cursorAlbums.close();
                    }
                    return count + " " + context.getString(R.string.title_albums);
                case 2: // Artists
                    Cursor cursorArtists = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, null);
                    count = (cursorArtists != null) ? cursorArtists.getCount() : 0;
                    if (cursorArtists != null) {
                        cursorArtists.close();
                    }
                    return count + " " + context.getString(R.string.title_artists);
                case 3: // Genres
                    // The genre table URI is built for the "external" volume, the same volume the
                    // other three queries read.
                    Cursor cursorGenres = resolver.query(MediaStore.Audio.Genres.getContentUri("external"), null, null, null, null);
                    count = (cursorGenres != null) ? cursorGenres.getCount() : 0;
                    if (cursorGenres != null) {
                        cursorGenres.close();
                    }
                    return count + " " + context.getString(R.string.title_genres);
                default:
                    return null;
            }
        }

        /**
         * Each page fragment is created by class name with the application context and no
         * arguments.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return Fragment.instantiate(getApplicationContext(), ShowAllTracksFragment.class.getName());
                case 1:
                    return Fragment.instantiate(getApplicationContext(), AlbumsFragment.class.getName());
                case 2:
                    return Fragment.instantiate(getApplicationContext(), ArtistsFragment.class.getName());
                case 3:
                    return Fragment.instantiate(getApplicationContext(), GenreFragment.class.getName());
                default:
                    return null;
            }
        }
    }
}
