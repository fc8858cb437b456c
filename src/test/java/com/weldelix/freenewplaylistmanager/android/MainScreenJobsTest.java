package com.weldelix.freenewplaylistmanager.android;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Host;
import host.MediaStoreProvider;

/** The main screen's own jobs: the playlist check on opening, two panes, the Android notice, the nav header's pictures. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaylistManager playlists = new PlaylistManager();
    private final SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();

    /** A playlist "Road" of the device's first three tracks; returns their media-store ids and file paths. */
    private List<String[]> road() {
        Host.install(app, null, false);
        playlists.createPlaylist(app, "Road");
        long id = playlists.lookupPlaylistId(app, "Road");
        List<String[]> tracks = new ArrayList<>();
        try (Cursor songs = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media._ID)) {
            while (tracks.size() < 3 && songs.moveToNext()) {
                tracks.add(new String[]{songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                        songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))});
                playlists.insertPlaylistMember(app, tracks.get(tracks.size() - 1)[0], id, tracks.size() - 1,
                        new MediaUris().playlistMembersUri(id));
            }
        }
        return tracks;
    }

    private List<String> members() {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = playlists.queryPlaylistMembers(app, playlists.lookupPlaylistId(app, "Road"))) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
        }
        return ids;
    }

    /** Taps the first row of the Android playlists tab. */
    private static void tapFirstPlaylist(PlaylistMainActivity main) {
        RecyclerView list = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlaylistFragment) list = fragment.getView().findViewById(R.id.recycler_view);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    /** Deletes the file behind the media store's back (as over USB), so its row stays listed. */
    private static void deleteUnnoticed(String path) throws Exception {
        assertTrue(new File(path).delete());
        Field scanned = MediaStoreProvider.class.getDeclaredField("scanned");
        scanned.setAccessible(true);
        ((Map<?, ?>) scanned.get(MediaStoreProvider.get())).remove(path);
    }

    @Test
    public void firstOpenRemovesMembersWhoseFilesAreGoneAndLaterOpensDoNot() throws Exception {
        List<String[]> tracks = road();
        deleteUnnoticed(tracks.get(1)[1]);
        PlaylistMainActivity main = MainScreenTest.start(true);
        tapFirstPlaylist(main);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Playlist_Details_Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(playlists.lookupPlaylistId(app, "Road"), opened.getBundleExtra("playlist_Id").getLong("playlist_Id"));
        assertEquals(Arrays.asList(tracks.get(0)[0], tracks.get(2)[0]), members());
        assertFalse(prefs.isPlaylistVerification(app));

        deleteUnnoticed(tracks.get(2)[1]);
        tapFirstPlaylist(main);
        assertEquals(Arrays.asList(tracks.get(0)[0], tracks.get(2)[0]), members());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletATappedPlaylistsTracksShowBesideTheTabs() {
        road();
        PlaylistMainActivity main = MainScreenTest.start(true);
        tapFirstPlaylist(main);

        for (Intent sent; (sent = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(sent.getComponent());
        }
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.detailContainer);
        assertTrue(String.valueOf(detail), detail instanceof PlaylistDetailFragment);
        RecyclerView tracks = detail.getView().findViewById(R.id.recycler_view);
        waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 3);
    }

    @Test
    public void androidNoticeStaysAwayOnceDontShowAgainIsTicked() {
        Host.install(app, null, false);
        PlaylistMainActivity main = MainScreenTest.start(true);
        DialogFragment notice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("messageBox");
        assertEquals(app.getString(R.string.androidR),
                ((TextView) notice.getDialog().findViewById(R.id.dont_show_again_message)).getText().toString());
        ((CheckBox) notice.getDialog().findViewById(R.id.dont_show_again_box)).performClick();

        main = MainScreenTest.start(true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("messageBox"));
    }

    /** A solid-coloured picture in the device's Pictures folder; returns its picker (documents) URI. */
    private static Uri picture(String name, int colour) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures/" + name);
    }

    private static int shown(PlaylistMainActivity main, int view) {
        Drawable drawable = ((ImageView) main.findViewById(view)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void navHeaderPicturesArePickedKeptAndResetByALongPress() throws Exception {
        Host.install(app, null, false);
        PlaylistMainActivity main = MainScreenTest.start(true);
        main.findViewById(R.id.circleView).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("me.png", Color.RED)));
        main.findViewById(R.id.nav_header).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picture("sky.png", Color.BLUE)));
        PlaylistMainActivity first = main;
        waitFor(() -> shown(first, R.id.circleView) == Color.RED && shown(first, R.id.nav_background) == Color.BLUE);

        // kept: the next main screen shows them once its drawer opens
        main = Robolectric.buildActivity(PlaylistMainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        PlaylistMainActivity next = main;
        waitFor(() -> shown(next, R.id.circleView) == Color.RED && shown(next, R.id.nav_background) == Color.BLUE);

        main.findViewById(R.id.nav_header).performLongClick();
        assertNull(prefs.getDrawerPicture(app));
        assertNull(prefs.getNavHeaderBackground(app));
    }
}
