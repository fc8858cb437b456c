// Stand-in for JID3's org.blinkenlights.jid3.v2.TPE2TextInformationID3V2Frame (JID3 is served by no registry): the
// band/orchestra/accompaniment ("TPE2") frame, which players show as the album artist. Held as a jaudiotagger frame.
package org.blinkenlights.jid3.v2;

import org.jaudiotagger.tag.id3.AbstractID3v2Frame;

public class TPE2TextInformationID3V2Frame extends ID3V2Frame {

    public TPE2TextInformationID3V2Frame(String bandOrchestraAccompaniment) {
        super("TPE2");
        setBandOrchestraAccompaniment(bandOrchestraAccompaniment);
    }

    TPE2TextInformationID3V2Frame(AbstractID3v2Frame frame) {
        super(frame);
    }

    public String getBandOrchestraAccompaniment() {
        return TextFrames.getText(frame);
    }

    public void setBandOrchestraAccompaniment(String bandOrchestraAccompaniment) {
        TextFrames.setText(frame, bandOrchestraAccompaniment);
    }
}
