/*
 * Stand-in for the phone's power-on: the Robolectric session (Android SDK 35, native graphics so the screen
 * can be drawn) in which ./run's Device plays its script. Not a test: Run starts it through JUnit because
 * Robolectric's sandbox is built by its JUnit runner. The options come as system properties from Run.
 */
package host;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = {TaskShadow.class, QueryWorkerShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceSession {

    /** The app crashed: the run ends as the app's process would. */
    public static class Crash extends AssertionError {
        Crash(String message) {
            super(message);
        }
    }

    @Test
    public void run() throws Exception {
        // --tablet: a 10" tablet held sideways (the layouts for large screens apply)
        if ("true".equals(System.getProperty("host.tablet"))) RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
        Application app = RuntimeEnvironment.getApplication();
        // the app's unclosed cursors are reported to the phone's log, which the run does not print
        dalvik.system.CloseGuard.setReporter(new dalvik.system.CloseGuard.Reporter() {
            @Override
            public void report(String message, Throwable allocationSite) {
            }

            @Override
            public void report(String message) {
            }
        });
        String music = System.getProperty("host.music");
        Host.install(app, music == null ? null : new File(music), !"false".equals(System.getProperty("host.poweramp")));
        // the phone's photos, for the pictures the app lets a person pick
        File pictures = new File(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (File photo : new File("stubs/host/pictures").listFiles()) {
            java.nio.file.Files.copy(photo.toPath(), new File(pictures, photo.getName()).toPath());
        }
        String script = System.getProperty("host.script");
        Reader in = script == null ? new InputStreamReader(System.in) : new FileReader(script);
        Device device = new Device(app, new File(System.getProperty("host.cwd", ".")));
        try (BufferedReader lines = new BufferedReader(in)) {
            if (!device.run(lines)) throw new Crash("the app crashed");
        }
    }
}
