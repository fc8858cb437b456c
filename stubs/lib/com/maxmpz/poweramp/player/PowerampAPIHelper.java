/*
 * Stand-in for Poweramp's API helper (the decompiled code's c.b.a.a.b_2), which no registry serves.
 * Only what the app calls: sendPAIntent(context, intent) hands a command intent to the player.
 */
package com.maxmpz.poweramp.player;

import android.content.Context;
import android.content.Intent;

public final class PowerampAPIHelper {

    private PowerampAPIHelper() {
    }

    /** Delivers the intent to the Poweramp package only (as a broadcast its command receiver takes). */
    public static void sendPAIntent(Context context, Intent intent) {
        intent.setPackage(PowerampAPI.PACKAGE_NAME);
        context.sendBroadcast(intent);
    }
}
