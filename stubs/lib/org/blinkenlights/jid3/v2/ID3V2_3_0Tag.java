// Stand-in for JID3's org.blinkenlights.jid3.v2.ID3V2_3_0Tag (JID3 is served by no registry): an ID3 v2.3 tag with
// access to its picture, popularimeter, BPM, composer and album-artist frames; the frames live in the jaudiotagger
// tag that MediaFile.sync writes.
package org.blinkenlights.jid3.v2;

import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyAPIC;
import org.jaudiotagger.tag.id3.framebody.FrameBodyPOPM;

import java.util.ArrayList;
import java.util.List;

public class ID3V2_3_0Tag extends ID3V2Tag {

    public ID3V2_3_0Tag(ID3v23Tag tag) {
        super(tag);
    }

    /** Every picture, in tag order; empty when there is none. */
    public APICID3V2Frame[] getAPICFrames() {
        List<APICID3V2Frame> pictures = new ArrayList<>();
        for (AbstractID3v2Frame frame : frames("APIC")) {
            if (frame.getBody() instanceof FrameBodyAPIC) {
                pictures.add(new APICID3V2Frame(frame));
            }
        }
        return pictures.toArray(new APICID3V2Frame[0]);
    }

    public void addAPICFrame(APICID3V2Frame picture) {
        List<TagField> frames = new ArrayList<>(frames("APIC"));
        frames.add(picture.getFrame());
        setFrames("APIC", frames);
    }

    /** Every popularimeter (one per user e-mail), in tag order; empty when there is none. */
    public POPMID3V2Frame[] getPOPMFrames() {
        List<POPMID3V2Frame> ratings = new ArrayList<>();
        for (AbstractID3v2Frame frame : frames("POPM")) {
            if (frame.getBody() instanceof FrameBodyPOPM) {
                ratings.add(new POPMID3V2Frame(frame));
            }
        }
        return ratings.toArray(new POPMID3V2Frame[0]);
    }

    /** Adds the popularimeter, replacing one already there for the same e-mail. */
    public void addPOPMFrame(POPMID3V2Frame rating) {
        removePOPMFrame(rating.getEmailToUser());
        List<TagField> frames = new ArrayList<>(frames("POPM"));
        frames.add(rating.getFrame());
        setFrames("POPM", frames);
    }

    /** Removes the popularimeter(s) of that e-mail. */
    public void removePOPMFrame(String emailToUser) {
        List<TagField> kept = new ArrayList<>();
        for (AbstractID3v2Frame frame : frames("POPM")) {
            if (!(frame.getBody() instanceof FrameBodyPOPM)
                    || !String.valueOf(((FrameBodyPOPM) frame.getBody()).getEmailToUser()).equals(String.valueOf(emailToUser))) {
                kept.add(frame);
            }
        }
        setFrames("POPM", kept);
    }

    /** Null when the tag has none. */
    public TBPMTextInformationID3V2Frame getTBPMTextInformationFrame() {
        AbstractID3v2Frame frame = firstFrame("TBPM");
        return frame == null ? null : new TBPMTextInformationID3V2Frame(frame);
    }

    public void setTBPMTextInformationFrame(TBPMTextInformationID3V2Frame beatsPerMinute) {
        tag.setFrame(beatsPerMinute.getFrame());
    }

    /** Null when the tag has none. */
    public TCOMTextInformationID3V2Frame getTCOMTextInformationFrame() {
        AbstractID3v2Frame frame = firstFrame("TCOM");
        return frame == null ? null : new TCOMTextInformationID3V2Frame(frame);
    }

    public void setTCOMTextInformationFrame(TCOMTextInformationID3V2Frame composers) {
        tag.setFrame(composers.getFrame());
    }

    /** Null when the tag has none. */
    public TPE2TextInformationID3V2Frame getTPE2TextInformationFrame() {
        AbstractID3v2Frame frame = firstFrame("TPE2");
        return frame == null ? null : new TPE2TextInformationID3V2Frame(frame);
    }

    public void setTPE2TextInformationFrame(TPE2TextInformationID3V2Frame bandOrchestraAccompaniment) {
        tag.setFrame(bandOrchestraAccompaniment.getFrame());
    }
}
