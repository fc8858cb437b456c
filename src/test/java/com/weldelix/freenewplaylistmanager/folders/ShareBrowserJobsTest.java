package com.weldelix.freenewplaylistmanager.folders;

import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.SHARE;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.click;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.openConfigured;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.rows;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.smb;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.weldelix.freenewplaylistmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Host;

/** More of the share browser's jobs against the local smbd: refresh, and ticked files in a playlist. */
@RunWith(RobolectricTestRunner.class)
public class ShareBrowserJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, true);
    }

    @Test
    public void refreshGoesBackToTheShareAndShowsWhatAnotherClientMadeThere() throws Exception {
        browseShareFolderActivity browser = openConfigured();
        click(browser, "Harbor Lights/");
        waitFor(() -> rows(browser).get(0).equals("./Harbor Lights"));
        String folder = "other" + System.nanoTime() + "/";
        smb(folder).mkdir();
        try {
            shadowOf(browser).clickMenuItem(R.id.share_refresh);
            waitFor(() -> rows(browser).contains(folder));
            assertEquals("./" + SHARE, rows(browser).get(0));
        } finally {
            smb(folder).delete();
        }
    }

    @Test
    public void tickedFilesGoInWithBackslashesAndTheServersName() throws Exception {
        File m3uFolder = BrowseShareFolderTest.grantedM3uFolder();
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putBoolean(app.getString(R.string.smbm3usetting), true)
                .putBoolean(app.getString(R.string.smbossetting), true)
                .putBoolean(app.getString(R.string.servername_setting), true).commit();
        browseShareFolderActivity browser = openConfigured();
        click(browser, "Harbor Lights/");
        waitFor(() -> rows(browser).get(0).equals("./Harbor Lights"));
        BrowseShareFolderTest.tick(browser, "01 Morning Tide.mp3");
        BrowseShareFolderTest.addTickedToNewPlaylist(browser, "02 Evening Fog.mp3", "Two files");
        File playlist = new File(m3uFolder, "smb_Two_files.m3u");
        waitFor(() -> playlist.length() > 0);
        String folder = "\\\\nas\\" + SHARE + "\\Harbor Lights\\";
        assertEquals(folder + "01 Morning Tide.mp3\r\n" + folder + "02 Evening Fog.mp3\r\n",
                new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8));
    }
}
