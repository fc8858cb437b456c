/*
 * Holds one list row's icon, title and selection checkbox; getSelected returns the same checkbox
 * as the public selected field.
 */
package com.weldelix.freenewplaylistmanager;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public ImageView icon;

    public TextView title;


    public CheckBox getSelected() {
        return this.selected;
    }

    public CheckBox selected;
}
