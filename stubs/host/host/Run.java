/*
 * Stand-in for turning the phone on: the main class of ./run. Reads the options, then runs DeviceSession, which
 * starts Robolectric (the Android device) and lets Device play the script on the app.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Run {

    private Run() {
    }

    public static void main(String[] args) {
        for (String arg : args) {
            if (arg.equals("--no-poweramp")) System.setProperty("host.poweramp", "false");
            else if (arg.equals("--tablet")) System.setProperty("host.tablet", "true");
            else if (arg.equals("--music")) System.setProperty("host.music", "");
            else if ("".equals(System.getProperty("host.music"))) System.setProperty("host.music", arg);
            else if (!arg.equals("-")) System.setProperty("host.script", arg);
        }
        Result result = new JUnitCore().run(DeviceSession.class);
        for (Failure failure : result.getFailures()) {
            // the session's classes are the sandbox's own copies: compared by name
            if (failure.getException().getClass().getName().equals(DeviceSession.Crash.class.getName())) {
                System.err.println(failure.getMessage());
            }
            else failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
