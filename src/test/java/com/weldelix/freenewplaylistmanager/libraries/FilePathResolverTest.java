/*
 * Checks that FilePathResolver.getPath turns content and file URIs into plain file paths. It
 * covers external-storage document URIs for the primary volume and for a removable volume, and a
 * file URI.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePathResolverTest {

    @Test
    public void aPickedImageUriBecomesItsFilePath() {
        Application app = RuntimeEnvironment.getApplication();
        // What ACTION_OPEN_DOCUMENT gives for a picture on the internal storage.
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:Pictures/cover art.jpg");
        // The primary volume id maps to the external storage directory, and the rest of the
        // document id, including its space, becomes the relative path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/cover art.jpg").getPath(),
                FilePathResolver.getPath(app, document));
        // A volume id other than primary maps under /storage, so 1A2B-3C4D:DCIM/a.png becomes
        // /storage/1A2B-3C4D/DCIM/a.png.
        assertEquals("/storage/1A2B-3C4D/DCIM/a.png", FilePathResolver.getPath(app,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:DCIM/a.png")));
        // A file URI already holds the path, so only the path part is returned.
        assertEquals("/sdcard/b.png", FilePathResolver.getPath(app, Uri.parse("file:///sdcard/b.png")));
    }
}
