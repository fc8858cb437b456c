/*
 * Stand-in for the device the app runs on: puts music on the primary external storage (Music/) and installs
 * the other device/host stand-ins of this folder (media store, documents provider, Poweramp, ...) into the
 * Robolectric application. Tests and ./run call install before they start a screen.
 * The sample music (music/ beside this package) was made with ffmpeg: short tagged MP3 (ID3v2.3 + v1), M4A
 * and FLAC files, some with embedded cover art.
 */
package host;

import android.app.Application;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Host {

    /** The sample music folder, relative to the project's root (where Maven and ./run start). */
    public static final File SAMPLE_MUSIC = new File("stubs/host/music");

    private Host() {
    }

    /**
     * Copies musicDir (null: the sample music) to the device's external storage Music/, mounts that
     * storage, then installs every stand-in. poweramp tells the Poweramp stand-in whether Poweramp is installed.
     */
    public static void install(Application app, File musicDir, boolean poweramp) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            copy(musicDir == null ? SAMPLE_MUSIC : musicDir, musicFolder());
        } catch (IOException e) {
            throw new IllegalStateException("can't copy the music to " + musicFolder(), e);
        }
        // FileProvider keeps each authority's folders in a static cache for the whole JVM, while each test and
        // each run has its own storage folder: the device starts with none cached
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FileProvider has no root cache to clear", e);
        }
        // The stand-ins' install calls go here as they land.
        MediaStoreProvider.install(app, musicFolder());
        PowerampStandIn.install(app, poweramp);
        AndroidKeyStore.install();
        ExternalStorageProvider.install(app);
        OtherApps.install(app);
        MediaDecoders.install();
    }

    /** The device's Music/ folder. */
    public static File musicFolder() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            if (names == null) return;
            java.util.Arrays.sort(names);
            for (String name : names) copy(new File(from, name), new File(to, name));
        } else if (from.isFile()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            throw new IOException("no such folder: " + from);
        }
    }
}
