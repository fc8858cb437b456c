// Stand-in for JID3's org.blinkenlights.jid3.v2.TCOMTextInformationID3V2Frame (JID3 is served by no registry): the
// composer(s) ("TCOM") frame; ID3 v2.3 separates several composers with "/". Held as a jaudiotagger frame.
package org.blinkenlights.jid3.v2;

import org.jaudiotagger.tag.id3.AbstractID3v2Frame;

public class TCOMTextInformationID3V2Frame extends ID3V2Frame {

    public TCOMTextInformationID3V2Frame(String[] composers) {
        super("TCOM");
        setComposers(composers);
    }

    TCOMTextInformationID3V2Frame(AbstractID3v2Frame frame) {
        super(frame);
    }

    public String[] getComposers() {
        String text = TextFrames.getText(frame);
        return text == null || text.isEmpty() ? new String[0] : text.split("/");
    }

    public void setComposers(String[] composers) {
        TextFrames.setText(frame, composers == null ? "" : String.join("/", composers));
    }
}
