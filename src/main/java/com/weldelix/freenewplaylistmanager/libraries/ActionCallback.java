/*
 * Callback pair notified when an action starts and when it stops.
 */
package com.weldelix.freenewplaylistmanager.libraries;

public interface ActionCallback {
    void onStart();
    void onStop();
}
