// Stand-in for JID3's org.blinkenlights.jid3.v2.POPMID3V2Frame (JID3 is served by no registry): a popularimeter
// ("POPM") frame: the e-mail of the user who rated, a rating 0-255 and a play count; held as a jaudiotagger frame.
package org.blinkenlights.jid3.v2;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.framebody.FrameBodyPOPM;

public class POPMID3V2Frame extends ID3V2Frame {

    public POPMID3V2Frame(String emailToUser, int rating, int playCount) throws ID3Exception {
        super("POPM");
        frame.setBody(new FrameBodyPOPM());
        setPopularity(emailToUser, rating, playCount);
    }

    POPMID3V2Frame(AbstractID3v2Frame frame) {
        super(frame);
    }

    public String getEmailToUser() {
        return body().getEmailToUser();
    }

    public int getPlayCount() {
        return (int) Math.min(Integer.MAX_VALUE, body().getCounter());
    }

    public int getRating() {
        return (int) body().getRating();
    }

    /** The rating is one byte in the frame, so it must be 0-255; the play count can't be negative. */
    public void setPopularity(String emailToUser, int rating, int playCount) throws ID3Exception {
        if (rating < 0 || rating > 255) {
            throw new ID3Exception("Rating " + rating + " is not in 0-255");
        }
        if (playCount < 0) {
            throw new ID3Exception("Play count " + playCount + " is negative");
        }
        FrameBodyPOPM body = body();
        body.setEmailToUser(emailToUser != null ? emailToUser : "");
        body.setRating(rating);
        body.setCounter(playCount);
    }

    private FrameBodyPOPM body() {
        return (FrameBodyPOPM) frame.getBody();
    }
}
