/*
 * Stand-in for the other apps a phone comes with: a web browser (http/https links), an app store (market://
 * links), a music player (plays from a search) and a mail app. They are only there to be found: what the app
 * sends them is not opened (./run lists it with its sent step).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowPackageManager;

public final class OtherApps {

    private OtherApps() {
    }

    public static void install(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        IntentFilter browser = filter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        add(pm, new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), browser);
        IntentFilter store = filter(Intent.ACTION_VIEW);
        store.addCategory(Intent.CATEGORY_BROWSABLE);
        store.addDataScheme("market");
        add(pm, new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), store);
        add(pm, new ComponentName("com.android.music", "com.android.music.MusicPlayer"),
                filter(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH));
        IntentFilter mail = filter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        add(pm, new ComponentName("com.android.email", "com.android.email.Compose"), mail);
    }

    private static IntentFilter filter(String action) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    private static void add(ShadowPackageManager pm, ComponentName activity, IntentFilter filter) {
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, filter);
    }
}
