/*
 * Checks PowerampVersionChecker.isSupportedPowerampVersion against the package state Host.install
 * sets up: true with Poweramp installed, false without it, and false once the installed package is
 * reinstalled with a version-2 versionName.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PowerampVersionCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void findsInstalledPoweramp() {
        Host.install(app, null, true);
        assertTrue(new PowerampVersionChecker().isSupportedPowerampVersion(app));
    }

    @Test
    public void withoutPowerampReportsNotInstalled() {
        Host.install(app, null, false);
        assertFalse(new PowerampVersionChecker().isSupportedPowerampVersion(app));
    }

    @Test
    public void version2IsNotSupported() throws Exception {
        Host.install(app, null, true);
        // Only versionName changes on the installed package info before it is reinstalled through
        // the package manager shadow, so the package stays present and the version alone decides
        // the result.
        PackageInfo old = app.getPackageManager().getPackageInfo("com.maxmpz.audioplayer", 0);
        old.versionName = "2-build-588";
        shadowOf(app.getPackageManager()).installPackage(old);
        assertFalse(new PowerampVersionChecker().isSupportedPowerampVersion(app));
    }
}
