// Stand-in for JID3's org.blinkenlights.jid3.MediaFile (JID3 is served by no registry): a media file whose ID3 v2
// tag is read with getID3V2Tag, handed back with setID3Tag and written into the file by sync. The reading and
// writing is done by jaudiotagger (net.jthink:jaudiotagger), which the app already has.
package org.blinkenlights.jid3;

import org.blinkenlights.jid3.v2.ID3V2Tag;
import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;

import java.io.File;

public abstract class MediaFile {
    protected final File file;
    private ID3V2Tag tagToWrite;

    protected MediaFile(File file) {
        this.file = file;
    }

    /**
     * A fresh read of the file's ID3 v2 tag on every call, seen as a v2.3 tag (a v2.2 or v2.4 tag is converted,
     * the file itself is not changed); null when the file has none.
     */
    public ID3V2Tag getID3V2Tag() throws ID3Exception {
        try {
            org.jaudiotagger.audio.mp3.MP3File mp3 =
                    new org.jaudiotagger.audio.mp3.MP3File(file, org.jaudiotagger.audio.mp3.MP3File.LOAD_IDV2TAG, true);
            AbstractID3v2Tag tag = mp3.getID3v2Tag();
            if (tag == null) {
                return null;
            }
            return new ID3V2_3_0Tag(tag instanceof ID3v23Tag ? (ID3v23Tag) tag : new ID3v23Tag(tag));
        } catch (Exception ex) {
            throw new ID3Exception("Cannot read the ID3 tag of " + file + ": " + ex.getMessage(), ex);
        }
    }

    /** The tag that the next sync writes into the file. */
    public void setID3Tag(ID3V2Tag tag) {
        this.tagToWrite = tag;
    }

    /** Writes the tag given to setID3Tag into the file, in place (any ID3 v1 tag stays). */
    public void sync() throws ID3Exception {
        if (tagToWrite == null) {
            return;
        }
        try {
            org.jaudiotagger.audio.mp3.MP3File mp3 =
                    new org.jaudiotagger.audio.mp3.MP3File(file, org.jaudiotagger.audio.mp3.MP3File.LOAD_ALL, false);
            mp3.setID3v2Tag(tagToWrite.getTag());
            mp3.save();
        } catch (Exception ex) {
            throw new ID3Exception("Cannot write the ID3 tag of " + file + ": " + ex.getMessage(), ex);
        }
    }
}
