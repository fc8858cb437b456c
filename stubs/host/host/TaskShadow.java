/*
 * Stand-in for the part of Android's activity manager that finishAffinity reaches: Robolectric finishes only the
 * activity itself, so this shadow (put in place by DeviceSession for ./run) notes the call, and Device then
 * finishes the activities below it in the task too, as Android does.
 */
package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class TaskShadow extends ShadowActivity {

    boolean affinityFinished;

    @Implementation
    @Override
    protected void finishAffinity() {
        affinityFinished = true;
        super.finishAffinity();
    }
}
