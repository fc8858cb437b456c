/*
 * Stand-in for the LicenseView library (com.larswerkman.licenseview), which no registry serves.
 * Only what the app calls: setLicenses(xml) reads the entries of an XML resource and shows each one.
 * Entries are the root's children, <entry name="..." version="..." license="...">text</entry>: the name
 * (and version) as a title, the licence and the text below it.
 */
package com.larswerkman.licenseview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class LicenseView extends LinearLayout {

    public LicenseView(Context context) {
        this(context, null);
    }

    public LicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLicenses(int xmlRes) throws Resources.NotFoundException, XmlPullParserException, IOException {
        removeAllViews();
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) continue;
                String name = parser.getAttributeValue(null, "name");
                String version = parser.getAttributeValue(null, "version");
                String license = parser.getAttributeValue(null, "license");
                String text = parser.next() == XmlPullParser.TEXT ? parser.getText().trim() : null;
                TextView title = new TextView(getContext());
                title.setText(version == null ? name : name + " " + version);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextSize(16);
                title.setPadding(16, 24, 16, 4);
                addView(title);
                StringBuilder body = new StringBuilder();
                if (license != null) body.append(license);
                if (text != null && !text.isEmpty()) body.append(body.length() > 0 ? "\n" : "").append(text);
                if (body.length() > 0) {
                    TextView details = new TextView(getContext());
                    details.setText(body);
                    details.setPadding(16, 0, 16, 8);
                    addView(details);
                }
            }
        } finally {
            parser.close();
        }
    }
}
