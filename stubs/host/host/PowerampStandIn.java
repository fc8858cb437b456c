/*
 * Stand-in for the Poweramp app (package com.maxmpz.audioplayer), which can't be had here: the installed
 * package (a version name not starting with "2", as PowerampVersionChecker asks), its library provider
 * (PowerampProvider, filled from the device's Music/ folder) and its receiver for what the app sends it:
 * ACTION_RELOAD_DATA (rescans the library) and API_COMMAND (cmd 20, "open to play": records what it was asked
 * to play). sent() lists everything received, for the run's `sent` step and for tests.
 */
package host;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.maxmpz.poweramp.player.PowerampAPI;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class PowerampStandIn {

    public static final String VERSION_NAME = "3-build-988-uni";
    public static final String ACTION_RELOAD_DATA = "com.maxmpz.audioplayer.ACTION_RELOAD_DATA";
    public static final String ACTION_API_COMMAND = "com.maxmpz.audioplayer.API_COMMAND";
    public static final int OPEN_TO_PLAY = 20;

    private static final List<String> SENT = new ArrayList<>();
    private static final List<String> PLAYING = new ArrayList<>();
    private static PowerampProvider provider;

    private PowerampStandIn() {
    }

    /**
     * Installs Poweramp (package, provider filled from Host.musicFolder(), receiver) when installed is true;
     * leaves it out otherwise. Either way, forgets what an earlier install received.
     */
    public static void install(Application app, boolean installed) {
        SENT.clear();
        PLAYING.clear();
        provider = null;
        if (!installed) return;

        PackageInfo info = new PackageInfo();
        info.packageName = PowerampAPI.PACKAGE_NAME;
        info.versionName = VERSION_NAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PowerampAPI.PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(info);

        provider = Robolectric.setupContentProvider(PowerampProvider.class, PowerampAPI.AUTHORITY);
        provider.reload(Host.musicFolder());

        Receiver receiver = new Receiver();
        IntentFilter filter = new IntentFilter(ACTION_RELOAD_DATA);
        filter.addAction(ACTION_API_COMMAND);
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        // a command whose data is one of the provider's URIs
        IntentFilter withData = new IntentFilter(ACTION_API_COMMAND);
        withData.addDataScheme("content");
        withData.addDataAuthority(PowerampAPI.AUTHORITY, null);
        app.registerReceiver(receiver, withData, Context.RECEIVER_EXPORTED);
    }

    /** One line per intent Poweramp received, oldest first. */
    public static List<String> sent() {
        return new ArrayList<>(SENT);
    }

    /** The paths of the tracks of the last "open to play", in their order. */
    public static List<String> playing() {
        return new ArrayList<>(PLAYING);
    }

    private static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getPackage();
            if (provider == null || target != null && !target.equals(PowerampAPI.PACKAGE_NAME)) return;
            if (ACTION_RELOAD_DATA.equals(intent.getAction())) {
                provider.reload(Host.musicFolder());
                SENT.add("reload data: table " + intent.getStringExtra("table") + ", from " + intent.getStringExtra("pak"));
                return;
            }
            int command = intent.getIntExtra("cmd", -1);
            Uri data = intent.getData();
            if (command != OPEN_TO_PLAY || data == null) {
                SENT.add("API command " + command + " " + data + " (not handled)");
                return;
            }
            PLAYING.clear();
            try (Cursor c = context.getContentResolver().query(data,
                    new String[]{"folders.path || folder_files.name AS path"}, null, null, null)) {
                while (c != null && c.moveToNext()) PLAYING.add(c.getString(0));
            } catch (RuntimeException e) {
                SENT.add("open to play " + data + ": " + e.getMessage());
                return;
            }
            SENT.add("open to play " + data + ": " + PLAYING.size() + " tracks " + PLAYING);
        }
    }
}
