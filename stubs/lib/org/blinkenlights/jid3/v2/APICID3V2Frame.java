// Stand-in for JID3's org.blinkenlights.jid3.v2.APICID3V2Frame (JID3 is served by no registry): an attached
// picture ("APIC") frame, held as a jaudiotagger frame.
package org.blinkenlights.jid3.v2;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.framebody.FrameBodyAPIC;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;

public class APICID3V2Frame extends ID3V2Frame {

    /** The picture type byte of the frame. */
    public static final class PictureType {
        public static final PictureType FrontCover = new PictureType((byte) 3);

        private final byte value;

        private PictureType(byte value) {
            this.value = value;
        }
    }

    /** A null mimeType is taken from the picture data's signature. */
    public APICID3V2Frame(String mimeType, PictureType pictureType, String description, byte[] pictureData) throws ID3Exception {
        super("APIC");
        if (pictureType == null) {
            throw new ID3Exception("No picture type given");
        }
        frame.setBody(new FrameBodyAPIC((byte) 0, mimeType != null ? mimeType : mimeTypeOf(pictureData), pictureType.value,
                description != null ? description : "", pictureData != null ? pictureData : new byte[0]));
    }

    APICID3V2Frame(AbstractID3v2Frame frame) {
        super(frame);
    }

    public byte[] getPictureData() {
        return ((FrameBodyAPIC) frame.getBody()).getImageData();
    }

    /** Replaces the picture; the MIME type follows the new data when its signature is known. */
    public void setPictureData(byte[] pictureData) {
        FrameBodyAPIC body = (FrameBodyAPIC) frame.getBody();
        body.setImageData(pictureData != null ? pictureData : new byte[0]);
        String mimeType = pictureData != null ? ImageFormats.getMimeTypeForBinarySignature(pictureData) : null;
        if (mimeType != null) {
            body.setMimeType(mimeType);
        }
    }

    /** "" when unknown: ID3 v2.3 reads an empty MIME type as "image/". */
    private static String mimeTypeOf(byte[] pictureData) {
        String mimeType = pictureData != null ? ImageFormats.getMimeTypeForBinarySignature(pictureData) : null;
        return mimeType != null ? mimeType : "";
    }
}
