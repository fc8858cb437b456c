// Stand-in for JID3's org.blinkenlights.jid3.v2.ID3V2Frame (JID3 is served by no registry): the common base of the
// frames of an ID3 v2 tag. Each one wraps a jaudiotagger frame: a frame got from a tag is the tag's own, so a
// change to it is written by the next MediaFile.sync.
package org.blinkenlights.jid3.v2;

import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.ID3v23Frame;

public abstract class ID3V2Frame {
    protected final AbstractID3v2Frame frame;

    protected ID3V2Frame(AbstractID3v2Frame frame) {
        this.frame = frame;
    }

    protected ID3V2Frame(String frameId) {
        this(new ID3v23Frame(frameId));
    }

    AbstractID3v2Frame getFrame() {
        return frame;
    }
}
