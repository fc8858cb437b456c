/*
 * Drives the SMB share browser end to end against a real server whose address, share, user and
 * password come from system properties. Each test starts browseShareFolderActivity, which opens
 * the share settings dialog (tag "Diag") first; openConfigured fills and confirms that dialog and
 * waits for the share root to be listed. The tests then act through menu items, long presses and
 * dialogs as a user would. They check the outcome in three places: the browser's rows, the
 * preferences, and files on the server or in the granted m3u folder. Because the work runs off the
 * main thread, results are polled with waitFor, and the helpers at the bottom are shared across
 * tests.
 */
package com.weldelix.freenewplaylistmanager.folders;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.dialogs.ShareDetailsDialog;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ExternalStorageProvider;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import host.Host;

/** The share browser against the local smbd (address, share, user, password from surefire's smb.* properties). */
@RunWith(RobolectricTestRunner.class)
public class BrowseShareFolderTest {

    /**
     * Read once when the class loads; every test, and smb(), builds its URLs and credentials from
     * these four values.
     */
    static final String IP = System.getProperty("smb.address");
    static final String SHARE = System.getProperty("smb.share");
    static final String USER = System.getProperty("smb.user");
    static final String PASSWORD = System.getProperty("smb.password");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, true);
    }

    @Test
    public void settingsEnteredAtFirstStartAreKeptEncryptedAndTheShareIsListed() {
        browseShareFolderActivity browser = openConfigured();

        // The share's root: its name as the "up" row, then the sample music folders
        List<String> rows = rows(browser);
        // Row 0 is the "up" row, which shows the current folder as "./" plus its name, so at the
        // root it names the share.
        assertEquals("./" + SHARE, rows.get(0));
        assertTrue(rows.toString(), rows.contains("Harbor Lights/"));

        // Kept encrypted: neither key nor value is readable in the preferences file
        String raw = app.getSharedPreferences(app.getString(R.string.encrypted_shared_prefs), 0).getAll().toString();
        // The check covers the literal word "password" as well as the server's address and
        // password, so stored keys must not be readable either.
        assertFalse(raw, raw.contains(IP) || raw.contains(PASSWORD) || raw.contains("password"));
        // ... and read back decrypted by the settings dialog
        ShareDetailsDialog again = new ShareDetailsDialog();
        again.show(browser.getSupportFragmentManager(), "shareDiag");
        idle();
        assertEquals(IP, text(again, R.id.input_ip));
        assertEquals(USER, text(again, R.id.input_username));
        assertEquals(PASSWORD, text(again, R.id.input_password));
        assertEquals(SHARE, text(again, R.id.input_sharename));
    }

    @Test
    public void theShareIsPickedFromTheServersListAndAnAddressThatIsNotIpv4IsRefused() {
        browseShareFolderActivity browser = Robolectric.buildActivity(browseShareFolderActivity.class).setup().get();
        idle();
        // The settings dialog is opened by the activity itself at start-up under tag "Diag", which
        // is why idle() has to run first.
        ShareDetailsDialog dialog = (ShareDetailsDialog) browser.getSupportFragmentManager().findFragmentByTag("Diag");
        fill(dialog, IP, USER, PASSWORD, "");
        // Moving to the share field asks the server for its shares; "$" shares are left out
        dialog.getDialog().findViewById(R.id.input_sharename).requestFocus();
        // The share list is fetched in the background, so the test waits until the chooser
        // fragment "showShares" exists.
        waitFor(() -> browser.getSupportFragmentManager().findFragmentByTag("showShares") != null);
        AlertDialog chooser = (AlertDialog) ((DialogFragment) browser.getSupportFragmentManager()
                .findFragmentByTag("showShares")).getDialog();
        ListView shares = chooser.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < shares.getAdapter().getCount(); i++) names.add(String.valueOf(shares.getAdapter().getItem(i)));
        // The chooser must offer the configured share and leave out the hidden "IPC$" share.
        assertTrue(names.toString(), names.contains(SHARE) && !names.contains("IPC$"));
        int position = names.indexOf(SHARE);
        // Picking a row in the chooser should write that share name into the dialog's share field.
        shares.performItemClick(shares.getAdapter().getView(position, null, shares), position, position);
        idle();
        assertEquals(SHARE, text(dialog, R.id.input_sharename));

        // 256 is no IPv4 part: the dialog stays, nothing is saved
        ((EditText) dialog.getDialog().findViewById(R.id.input_ip)).setText("192.168.1.256");
        // 256 is outside 0..255, so OK must set an error on the IP field and keep the dialog open.
        dialog.getDialog().findViewById(R.id.okbutton).performClick();
        idle();
        assertNotNull(((EditText) dialog.getDialog().findViewById(R.id.input_ip)).getError());
        assertTrue(dialog.getDialog().isShowing());
        ShareDetailsDialog again = new ShareDetailsDialog();
        again.show(browser.getSupportFragmentManager(), "shareDiag");
        idle();
        // A fresh settings dialog shows the stored address, and an empty field proves the refused
        // save wrote nothing.
        assertEquals("", text(again, R.id.input_ip));
    }

    @Test
    public void aDialogClosedDuringTheShareLookupIgnoresItsResult() {
        browseShareFolderActivity browser = Robolectric.buildActivity(browseShareFolderActivity.class).setup().get();
        idle();
        ShareDetailsDialog dialog = (ShareDetailsDialog) browser.getSupportFragmentManager().findFragmentByTag("Diag");
        fill(dialog, IP, USER, PASSWORD, "");
        dialog.getDialog().findViewById(R.id.input_sharename).requestFocus();
        // The latest dialog right after focus moves is the lookup's progress dialog, and its
        // closing marks the end of the lookup.
        Dialog spinner = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // Runs the dismissal now, so the settings dialog is gone before the lookup returns.
        browser.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> !spinner.isShowing());
        // With the dialog gone, the finished lookup must not open the share chooser.
        assertNull(browser.getSupportFragmentManager().findFragmentByTag("showShares"));
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusalAndListsNothing() {
        browseShareFolderActivity browser = Robolectric.buildActivity(browseShareFolderActivity.class).setup().get();
        idle();
        ShareDetailsDialog dialog = (ShareDetailsDialog) browser.getSupportFragmentManager().findFragmentByTag("Diag");
        // The password gets an extra "x", so the server refuses the logon.
        fill(dialog, IP, USER, PASSWORD + "x", SHARE);
        dialog.getDialog().findViewById(R.id.okbutton).performClick();
        // Even a refused login lists the "up" row, so waiting for a non-empty list is enough
        // before asserting it is the only row.
        waitFor(() -> !rows(browser).isEmpty());
        assertEquals(Arrays.asList("./" + SHARE), rows(browser));
        // The snackbar's text view, which shows the server's own refusal text.
        TextView message = browser.findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(String.valueOf(message.getText()), message.getText().toString().contains("Logon failure"));
    }

    @Test
    public void aFolderOnTheShareListsItsAudioFilesAndBackGoesUp() {
        browseShareFolderActivity browser = openConfigured();
        click(browser, "Harbor Lights/");
        // A folder is listed once row 0 names it, and the files that follow are only its audio
        // files.
        waitFor(() -> rows(browser).get(0).equals("./Harbor Lights"));
        assertEquals(Arrays.asList("./Harbor Lights", "01 Morning Tide.mp3", "02 Evening Fog.mp3"), rows(browser));

        // Back moves one folder up instead of closing the browser.
        browser.onBackPressed();
        waitFor(() -> rows(browser).get(0).equals("./" + SHARE));
        assertTrue(rows(browser).contains("Night Circuits/"));
    }

    @Test
    public void aTickedFolderGoesIntoAnSmbPlaylistInEachPathForm() throws Exception {
        File m3uFolder = grantedM3uFolder();
        browseShareFolderActivity browser = openConfigured();
        String track = "Harbor Lights/01 Morning Tide.mp3";
        // The SMB playlist settings: which form the paths take (none set: full smb:// URLs)
        String[][] forms = {
                {"smbm3uNoShare_setting", "../" + track},
                {"smbm3uNassetting", "../" + SHARE + "/" + track},
                {"smbm3usetting", "//" + IP + "/" + SHARE + "/" + track},
                {null, "smb://" + IP + "/" + SHARE + "/" + track},
                // backslashes for Windows players, and the server's name (from the share settings) for its address
                {"smbm3usetting smbossetting servername_setting", "\\\\nas\\" + SHARE + "\\" + track.replace("/", "\\")}};
        // Each round sets the path-form switches, writes a new playlist named "Form i", and checks
        // the path written for the first Harbor Lights track.
        for (int i = 0; i < forms.length; i++) {
            SharedPreferences.Editor settings = app.getSharedPreferences(app.getString(R.string.preferences), 0).edit();
            for (String key : new String[]{"smbm3uNoShare_setting", "smbm3uNassetting", "smbm3usetting", "smbossetting", "servername_setting"}) {
                settings.putBoolean(key, forms[i][0] != null && forms[i][0].contains(key));
            }
            // commit() writes synchronously, so the activity reads the new switches when it writes
            // the playlist.
            settings.commit();

            addTickedToNewPlaylist(browser, "Harbor Lights/", "Form " + i);
            // The name "Form 0" is expected to come out as "smb_Form_0.m3u": an smb_ prefix, with
            // the space turned into an underscore.
            File playlist = new File(m3uFolder, "smb_Form_" + i + ".m3u");
            waitFor(() -> playlist.length() > 0);
            // Harbor Lights holds two tracks and entries end in CRLF, so splitting the file gives
            // exactly two lines.
            List<String> lines = Arrays.asList(new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8).split("\r\n"));
            assertEquals(2, lines.size());
            assertTrue(lines.toString(), lines.contains(forms[i][1]));
        }
    }

    @Test
    public void withTheShareSettingsCancelledTheMenuStillAnswers() {
        browseShareFolderActivity browser = Robolectric.buildActivity(browseShareFolderActivity.class).setup().get();
        idle();
        ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("Diag")).getDialog()
                .findViewById(R.id.cancelbutton).performClick();
        idle();
        // With nothing ticked, this item answers with the nothing_ticked snackbar.
        shadowOf(browser).clickMenuItem(R.id.enumeRate);
        idle();
        TextView message = browser.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.nothing_ticked), message.getText().toString());
        // This item still shows its "messageBox" dialog even without share settings.
        shadowOf(browser).clickMenuItem(R.id.default_smbmusic_folder);
        idle();
        assertNotNull(browser.getSupportFragmentManager().findFragmentByTag("messageBox"));
    }

    @Test
    public void withNothingTickedTheOpenFolderBecomesTheNasMusicFolder() {
        browseShareFolderActivity browser = openConfigured();
        click(browser, "Harbor Lights/");
        waitFor(() -> rows(browser).get(0).equals("./Harbor Lights"));
        shadowOf(browser).clickMenuItem(R.id.default_smbmusic_folder);
        idle();
        assertEquals("smb://" + IP + "/" + SHARE + "/Harbor Lights/", app.getSharedPreferences(app.getString(R.string.preferences), 0)
                .getString(app.getString(R.string.pref_nas_music_folder), null));
        assertNotNull(browser.getSupportFragmentManager().findFragmentByTag("messageBox"));
    }

    @Test
    public void tracksAddedToAnExistingSmbPlaylistAreAppended() throws Exception {
        File m3uFolder = grantedM3uFolder();
        // No m3u folder chosen in the settings: the picker lists the smb_ playlists of the default one
        File playlist = new File(m3uFolder, "smb_Road.m3u");
        // The existing playlist holds one 38-byte CRLF-ended line: 36 characters plus CR and LF.
        Files.write(playlist.toPath(), "../Copper Road/03 Dust and Rails.m4a\r\n".getBytes(StandardCharsets.UTF_8));
        // A playlist without the smb_ prefix in the same folder, which the picker must not offer.
        Files.write(new File(m3uFolder, "Road.m3u").toPath(), "x\r\n".getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putBoolean(app.getString(R.string.smbm3uNoShare_setting), true).commit();
        browseShareFolderActivity browser = openConfigured();
        click(browser, "Harbor Lights/");
        waitFor(() -> rows(browser).get(0).equals("./Harbor Lights"));
        tick(browser, "02 Evening Fog.mp3");
        shadowOf(browser).clickMenuItem(R.id.add_to_playlist);
        idle();
        DialogFragment picker = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("sharediag");
        ListView playlists = picker.getDialog().findViewById(R.id.playlist_listView);
        // Only smb_Road.m3u is listed, out of the two files, and the picker's item is its full
        // path.
        assertEquals(1, playlists.getAdapter().getCount());
        assertEquals(playlist.getPath(), playlists.getAdapter().getItem(0));
        playlists.performItemClick(playlists.getAdapter().getView(0, null, playlists), 0, 0);
        // The file starts at 38 bytes, so a length above 40 means the new entry has been written
        // at least in part.
        waitFor(() -> read(playlist).length > 40);
        // The old line is kept, and the ticked track is added after it in the same relative form.
        assertEquals("../Copper Road/03 Dust and Rails.m4a\r\n../Harbor Lights/02 Evening Fog.mp3\r\n",
                new String(read(playlist), StandardCharsets.UTF_8));
    }

    @Test
    public void aNewFolderIsMadeOnTheShareUnlessItsNameHasAReservedCharacter() throws Exception {
        browseShareFolderActivity browser = openConfigured();
        // nanoTime gives a fresh folder name on each run, so leftovers on the server from earlier
        // runs cannot collide.
        String name = "made" + System.nanoTime();
        // The name with "#" goes first; the later checks show it was refused while the plain name
        // was made.
        newFolder(browser, name + "#1");
        newFolder(browser, name);
        assertTrue(rows(browser).contains(name + "/"));
        assertTrue(smb(name + "/").isDirectory());
        assertFalse(smb(name + "#1/").exists());
        // Removes the folder from the server, so that runs do not accumulate folders.
        smb(name + "/").delete();
    }

    @Test
    public void aTrackRatedInPowerampReplacesItsTwinOnTheShareWithTheRatingInItsTag() throws Exception {
        File m3uFolder = grantedM3uFolder();
        File local = new File(Host.musicFolder(), "Harbor Lights/01 Morning Tide.mp3");
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        // Stores rating 4 for the local copy through PowerampLibraryHelper; the share action is
        // expected to carry it into the track's tag.
        poweramp.setFileRating(app, local.getPath(), 4);
        // A folder on the share holding an older copy of the track
        String folder = "twins" + System.nanoTime() + "/";
        // A fresh folder on the share holding a same-named file with different bytes, which acts
        // as the track's twin.
        smb(folder).mkdir();
        try (OutputStream out = new SmbFileOutputStream(smb(folder + local.getName()))) {
            out.write("older copy".getBytes(StandardCharsets.UTF_8));
        }
        browseShareFolderActivity browser = openConfigured();
        // The row shows the folder name with its trailing slash, which is how folder is built.
        tick(browser, folder);
        shadowOf(browser).clickMenuItem(R.id.enumeRate);
        // read() gives an empty array on failure, so polling continues until the server's copy
        // matches the local file byte for byte.
        waitFor(() -> Arrays.equals(read(smb(folder + local.getName())), read(local)));

        // The rating is read back from the local file's tag and converted to the 4 that was set.
        assertEquals(4, poweramp.storedValueToRating(new Id3TagEditor().getRating(local)));
        // The folder still holds exactly one file, so the twin was replaced rather than copied
        // alongside.
        assertEquals(Arrays.asList(local.getName()), Arrays.asList(smb(folder).list()));
        String log = new String(Files.readAllBytes(new File(m3uFolder, "copytonas.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("smb://" + IP + "/" + SHARE + "/" + folder + local.getName()));
        // jcifs deletes a directory together with its contents, which removes the copied track as
        // well.
        smb(folder).delete();
    }

    /**
     * Opens the new-folder dialog, enters the name and confirms; the latest dialog is taken to be
     * the one the menu item just opened.
     */
    static void newFolder(browseShareFolderActivity browser, String name) {
        shadowOf(browser).clickMenuItem(R.id.addfolder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.okbutton).performClick();
        idle();
    }

    /**
     * Ticks a row with a long press, built from a fresh view of that row, and fails with the
     * current rows when the row is not listed.
     */
    public static void tick(browseShareFolderActivity browser, String row) {
        ListView list = browser.findViewById(R.id.list);
        int position = rows(browser).indexOf(row);
        assertTrue(row + " in " + rows(browser), position >= 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    /** The share seen directly, as another client of the server sees it. */
    public static SmbFile smb(String path) {
        try {
            return new SmbFile("smb://" + IP + "/" + SHARE + "/" + path, new NtlmPasswordAuthentication(null, USER, PASSWORD));
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Accepts either an SmbFile or a local File. Any IOException, including a file that does not
     * exist yet, yields an empty array, so the result can be compared inside waitFor.
     */
    public static byte[] read(Object file) {
        try (InputStream in = file instanceof SmbFile ? new SmbFileInputStream((SmbFile) file) : new FileInputStream((File) file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and the loop stops on any count that is not
            // positive.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Ticks a row, then Add to playlist, New playlist, a name, OK: as a user does. */
    static void addTickedToNewPlaylist(browseShareFolderActivity browser, String row, String name) {
        tick(browser, row);
        shadowOf(browser).clickMenuItem(R.id.add_to_playlist);
        idle();
        DialogFragment picker = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("sharediag");
        picker.getDialog().findViewById(R.id.new_playlist_dialog).performClick();
        idle();
        DialogFragment namer = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("NewDiag");
        ((EditText) namer.getDialog().findViewById(R.id.new_playlist_name)).setText(name);
        namer.getDialog().findViewById(R.id.okbutton).performClick();
        idle();
    }

    /** The m3u folder (the default one) with the user's tree grant on it, as the permissions screen leaves it. */
    public static File grantedM3uFolder() {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder));
        folder.mkdirs();
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(folder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return folder;
    }

    /** Starts the browser and enters the local server through its settings dialog, as a user does at first start. */
    public static browseShareFolderActivity openConfigured() {
        browseShareFolderActivity browser = Robolectric.buildActivity(browseShareFolderActivity.class).setup().get();
        idle();
        ShareDetailsDialog dialog = (ShareDetailsDialog) browser.getSupportFragmentManager().findFragmentByTag("Diag");
        fill(dialog, IP, USER, PASSWORD, SHARE);
        ((EditText) dialog.getDialog().findViewById(R.id.input_servername)).setText("nas");
        dialog.getDialog().findViewById(R.id.okbutton).performClick();
        waitFor(() -> rows(browser).size() > 1);
        return browser;
    }

    /**
     * Taps a row, which opens a folder, and fails with the current rows when the row is not
     * listed.
     */
    static void click(browseShareFolderActivity browser, String row) {
        ListView list = browser.findViewById(R.id.list);
        int position = rows(browser).indexOf(row);
        assertTrue(row + " in " + rows(browser), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Overwrites all four connection fields of the dialog; an empty share leaves the share field
     * blank, which triggers the lookup on focus.
     */
    static void fill(DialogFragment dialog, String ip, String user, String password, String share) {
        ((EditText) dialog.getDialog().findViewById(R.id.input_ip)).setText(ip);
        ((EditText) dialog.getDialog().findViewById(R.id.input_username)).setText(user);
        ((EditText) dialog.getDialog().findViewById(R.id.input_password)).setText(password);
        ((EditText) dialog.getDialog().findViewById(R.id.input_sharename)).setText(share);
    }

    /**
     * Reads a text field of a shown dialog by view id.
     */
    static String text(DialogFragment dialog, int id) {
        return ((EditText) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * Returns an empty list while the adapter is unset, so it can be polled before the first
     * listing arrives.
     */
    public static List<String> rows(browseShareFolderActivity browser) {
        ListView list = browser.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        if (list.getAdapter() == null) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }
}
