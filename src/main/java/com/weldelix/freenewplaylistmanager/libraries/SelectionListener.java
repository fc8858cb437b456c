/*
 * Callback for list selection: canSelect gates an item, onSelect reports the choice.
 */
package com.weldelix.freenewplaylistmanager.libraries;

public interface SelectionListener {
    boolean canSelect(int vibrateMode, int itemType);
    void onSelect(int selection);
}
