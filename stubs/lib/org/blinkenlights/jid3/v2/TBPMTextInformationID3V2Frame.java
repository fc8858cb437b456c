// Stand-in for JID3's org.blinkenlights.jid3.v2.TBPMTextInformationID3V2Frame (JID3 is served by no registry): the
// beats-per-minute ("TBPM") frame, held as a jaudiotagger frame.
package org.blinkenlights.jid3.v2;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;

public class TBPMTextInformationID3V2Frame extends ID3V2Frame {

    public TBPMTextInformationID3V2Frame(int beatsPerMinute) throws ID3Exception {
        super("TBPM");
        setBeatsPerMinute(beatsPerMinute);
    }

    TBPMTextInformationID3V2Frame(AbstractID3v2Frame frame) {
        super(frame);
    }

    /** 0 when the frame holds no number. */
    public int getBeatsPerMinute() {
        return TextFrames.leadingNumber(TextFrames.getText(frame));
    }

    public void setBeatsPerMinute(int beatsPerMinute) throws ID3Exception {
        if (beatsPerMinute < 0) {
            throw new ID3Exception("Beats per minute " + beatsPerMinute + " is negative");
        }
        TextFrames.setText(frame, Integer.toString(beatsPerMinute));
    }
}
