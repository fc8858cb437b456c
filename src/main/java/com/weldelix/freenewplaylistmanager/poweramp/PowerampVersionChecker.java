/*
 * Reports whether the player package named by R.string.poweramp_name is installed in a usable
 * release, returning false for a null context, a missing package or a version name that begins
 * with "2".
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.weldelix.freenewplaylistmanager.R;

public class PowerampVersionChecker
{
    public boolean isSupportedPowerampVersion(Context context)
    {
        String versionName;
        boolean isPowerampReady = false;
        if (context != null)
        {
            try
            {
                String powerAmpName = context.getResources().getString(R.string.poweramp_name);
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(powerAmpName, 0);
                versionName = pInfo.versionName;
                // version 2 releases are not supported
                isPowerampReady = !versionName.startsWith("2");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Power amp not installed, so can't use this feature
            }
        }
        return isPowerampReady;
    }
}
