// Stand-in for JID3's org.blinkenlights.jid3.v2.ID3V2Tag (JID3 is served by no registry): an ID3 v2 tag read from a
// file, with the common text fields. It wraps a jaudiotagger ID3v23Tag, which MediaFile.sync writes back.
package org.blinkenlights.jid3.v2;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.ID3v23Frame;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyCOMM;

import java.util.ArrayList;
import java.util.List;

public abstract class ID3V2Tag {
    protected final ID3v23Tag tag;

    protected ID3V2Tag(ID3v23Tag tag) {
        this.tag = tag;
    }

    /** The jaudiotagger tag behind this one (what MediaFile.sync writes). */
    public ID3v23Tag getTag() {
        return tag;
    }

    // Each getter returns null when the tag has no such frame.

    public String getAlbum() {
        return getText("TALB");
    }

    public String getArtist() {
        return getText("TPE1");
    }

    /** The text of the comment without a description (the first comment when all have one). */
    public String getComment() {
        FrameBodyCOMM comment = null;
        for (AbstractID3v2Frame frame : frames("COMM")) {
            if (frame.getBody() instanceof FrameBodyCOMM) {
                FrameBodyCOMM body = (FrameBodyCOMM) frame.getBody();
                if (comment == null || body.getDescription() == null || body.getDescription().isEmpty()) {
                    comment = body;
                    if (body.getDescription() == null || body.getDescription().isEmpty()) {
                        break;
                    }
                }
            }
        }
        return comment == null ? null : comment.getText();
    }

    /** As stored: a numeric genre keeps its "(n)" form. */
    public String getGenre() {
        return getText("TCON");
    }

    public String getTitle() {
        return getText("TIT2");
    }

    /** The number before any "/total"; 0 when there is none. */
    public int getTrackNumber() throws ID3Exception {
        return TextFrames.leadingNumber(getText("TRCK"));
    }

    /** 0 when there is none. */
    public int getYear() throws ID3Exception {
        return TextFrames.leadingNumber(getText("TYER"));
    }

    // Each setter removes the frame for a null or empty text.

    public void setAlbum(String album) throws ID3Exception {
        setText("TALB", album);
    }

    public void setArtist(String artist) throws ID3Exception {
        setText("TPE1", artist);
    }

    /** Replaces the comment without a description (language "eng"); comments with a description stay. */
    public void setComment(String comment) throws ID3Exception {
        List<TagField> kept = new ArrayList<>();
        for (AbstractID3v2Frame frame : frames("COMM")) {
            if (frame.getBody() instanceof FrameBodyCOMM) {
                String description = ((FrameBodyCOMM) frame.getBody()).getDescription();
                if (description == null || description.isEmpty()) {
                    continue;
                }
            }
            kept.add(frame);
        }
        if (comment != null && !comment.isEmpty()) {
            ID3v23Frame frame = new ID3v23Frame("COMM");
            frame.setBody(new FrameBodyCOMM((byte) 0, "eng", "", comment));
            kept.add(frame);
        }
        setFrames("COMM", kept);
    }

    public void setGenre(String genre) throws ID3Exception {
        setText("TCON", genre);
    }

    public void setTitle(String title) throws ID3Exception {
        setText("TIT2", title);
    }

    /** Keeps a "/total" already stored. */
    public void setTrackNumber(int trackNumber) throws ID3Exception {
        if (trackNumber < 0) {
            throw new ID3Exception("Track number " + trackNumber + " is negative");
        }
        String old = getText("TRCK");
        int slash = old == null ? -1 : old.indexOf('/');
        setText("TRCK", trackNumber + (slash >= 0 ? old.substring(slash) : ""));
    }

    public void setYear(int year) throws ID3Exception {
        if (year < 0 || year > 9999) {
            throw new ID3Exception("Year " + year + " is not in 0-9999");
        }
        setText("TYER", String.format(java.util.Locale.ROOT, "%04d", year));
    }

    /** The frames of one id, in tag order; empty when there are none. */
    List<AbstractID3v2Frame> frames(String frameId) {
        List<AbstractID3v2Frame> frames = new ArrayList<>();
        List<TagField> fields = tag.getFrame(frameId);
        if (fields != null) {
            for (TagField field : fields) {
                if (field instanceof AbstractID3v2Frame) {
                    frames.add((AbstractID3v2Frame) field);
                }
            }
        }
        return frames;
    }

    /** Replaces every frame of one id with the given ones (none removes them). */
    void setFrames(String frameId, List<TagField> frames) {
        if (frames.isEmpty()) {
            tag.removeFrame(frameId);
        } else {
            tag.setFrame(frameId, frames);
        }
    }

    AbstractID3v2Frame firstFrame(String frameId) {
        List<AbstractID3v2Frame> frames = frames(frameId);
        return frames.isEmpty() ? null : frames.get(0);
    }

    private String getText(String frameId) {
        return TextFrames.getText(firstFrame(frameId));
    }

    private void setText(String frameId, String text) {
        if (text == null || text.isEmpty()) {
            tag.removeFrame(frameId);
            return;
        }
        ID3v23Frame frame = new ID3v23Frame(frameId);
        TextFrames.setText(frame, text);
        tag.setFrame(frame);
    }
}
