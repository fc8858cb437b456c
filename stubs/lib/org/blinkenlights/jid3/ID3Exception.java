// Stand-in for JID3's org.blinkenlights.jid3.ID3Exception (JID3 is served by no registry): the checked exception
// that the tag classes below throw when a file can't be read or written.
package org.blinkenlights.jid3;

public class ID3Exception extends Exception {
    public ID3Exception(String message) {
        super(message);
    }

    public ID3Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
