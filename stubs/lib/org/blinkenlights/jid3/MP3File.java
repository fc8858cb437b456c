// Stand-in for JID3's org.blinkenlights.jid3.MP3File (JID3 is served by no registry): an MP3 file on disk; see
// MediaFile for the tag reading and writing.
package org.blinkenlights.jid3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MP3File extends MediaFile {
    public MP3File(File file) {
        super(file);
    }

    /**
     * The major version of the ID3 v2 tag at the start of the file (2, 3 or 4), or 0 when the file has none or
     * can't be read.
     */
    public int getID3V2Version() {
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    return 0;
                }
                read += n;
            }
        } catch (IOException ex) {
            return 0;
        }
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            return header[3];
        }
        return 0;
    }
}
