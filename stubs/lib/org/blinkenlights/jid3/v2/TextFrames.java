// Part of the stand-in for JID3 (org.blinkenlights.jid3.v2; JID3 is served by no registry): reads and writes the
// text of ID3 v2.3 text information frames ("TALB", "TBPM", "TRCK", ...) through jaudiotagger.
package org.blinkenlights.jid3.v2;

import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.framebody.AbstractFrameBodyNumberTotal;
import org.jaudiotagger.tag.id3.framebody.AbstractFrameBodyTextInfo;

final class TextFrames {
    private TextFrames() {
    }

    /** The frame's text (several values joined with "/", the v2.3 separator), or null for another frame body. */
    static String getText(AbstractID3v2Frame frame) {
        if (frame != null && frame.getBody() instanceof AbstractFrameBodyTextInfo) {
            return String.join("/", ((AbstractFrameBodyTextInfo) frame.getBody()).getValues());
        }
        if (frame != null && frame.getBody() instanceof AbstractFrameBodyNumberTotal) {
            return ((AbstractFrameBodyNumberTotal) frame.getBody()).getText();
        }
        return null;
    }

    static void setText(AbstractID3v2Frame frame, String text) {
        if (frame.getBody() instanceof AbstractFrameBodyNumberTotal) {
            ((AbstractFrameBodyNumberTotal) frame.getBody()).setText(text == null ? "" : text);
        } else {
            ((AbstractFrameBodyTextInfo) frame.getBody()).setText(text == null ? "" : text);
        }
    }

    /** The leading digits of text as an int ("3/12" gives 3, "1999-05" gives 1999); 0 when there are none. */
    static int leadingNumber(String text) {
        if (text == null) {
            return 0;
        }
        String trimmed = text.trim();
        int end = 0;
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(trimmed.substring(0, end));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
