package com.weldelix.freenewplaylistmanager.libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.weldelix.freenewplaylistmanager.R;

import java.io.EOFException;
import java.io.File;
import java.util.Arrays;

import org.blinkenlights.jid3.ID3Exception;
import org.blinkenlights.jid3.c_2;
import org.blinkenlights.jid3.g.b_2;
import org.blinkenlights.jid3.g.j;
import org.blinkenlights.jid3.g.k;
import org.blinkenlights.jid3.g.m;
import org.blinkenlights.jid3.g.q;
import org.blinkenlights.jid3.g.r;
import org.blinkenlights.jid3.g.v;

/**
 * Reads and writes tags through the jid3 classes. The setters only write when getVersion reports
 * 3. They return null or a status/error text and do not throw for ID3Exception, except
 * setTextFrame.
 */
public class Id3TagEditor {
    private k tag;
    private byte[] imageData;
    private final StorageUtils artworkSaver = new StorageUtils();
    private org.blinkenlights.jid3.g.i[] frames = null;
    /**
     * A version mismatch returns this text with the number appended, e.g. version 4 gives "Not
     * Version ID3V2_3. Found V4".
     */
    private String versionMessage = "Not Version ID3V2_3. Found V";

    /**
     * Searches only the frames field, which is assigned solely in setLyrics. Before that it always
     * returns null. It returns the first frame that is an instance of the class, ignoring later
     * ones.
     */
    private org.blinkenlights.jid3.g.i findFrame(Class frameTypeValue) {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                org.blinkenlights.jid3.g.i frame = frames[i];
                if (frameTypeValue.isInstance(frame)) {
                    return frame;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the other setters, this one has no catch, so ID3Exception and OutOfMemoryError reach
     * the caller.
     */
    public String setTextFrame(Context context, File f, String newText) throws OutOfMemoryError, ID3Exception {
        String message = null;
        c_2 file = new org.blinkenlights.jid3.b_2(f);
        int oldVersion = getVersion(f);
        if (oldVersion == 3) {
            // The cast assumes the tag object is a k. Any other type throws ClassCastException,
            // which is not caught.
            k idv3_3 = (k) file.a();
            if (idv3_3 != null) {
                v textFrame = new v(newText);
                textFrame.v(newText);
                idv3_3.c0(textFrame);
                file.b(idv3_3);
                file.c();
                // saveToFolder runs after file.c(), so it copies the file as left by that call.
                message = saveToFolder(context, f);
            }
        } else {
            // The file is not touched when its version is not 3.
            message = this.versionMessage + oldVersion;
        }
        return message;
    }

    public String setAlbum(Context context, File f, String album) throws Exception {
        String message = null;
        try {
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                j tagAuboidV3 = file.a();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.r(album);
                    file.b(tagAuboidV3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            message = ex.getMessage();
            ex.printStackTrace();
        }
        return message;
    }

    public String setTrackNumber(Context context, File f, String trackNumber) throws Exception {
        String message = null;
        try {
            int trackNum;
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                j tagAuboidV3 = file.a();
                if (tagAuboidV3 != null) {
                    try {
                        trackNum = Integer.parseInt(trackNumber);
                    } catch (NumberFormatException e) {
                        // Non-numeric input such as "" or "3/12" writes track number 0 instead of
                        // failing.
                        trackNum = 0;
                    }
                    tagAuboidV3.s(trackNum);
                    file.b(tagAuboidV3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            message = ex.getMessage();
            ex.printStackTrace();
        }
        return message;
    }

    public String setYear(Context context, File f, String year) throws Exception {
        String message = null;
        try {
            int yearNum;
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                j tagAuboidV3 = file.a();
                if (tagAuboidV3 != null) {
                    try {
                        yearNum = Integer.parseInt(year);
                    } catch (NumberFormatException e) {
                        // Non-numeric input writes 1900, e.g. "" or "1999a" both store 1900.
                        yearNum = 1900;
                    }
                    tagAuboidV3.t(yearNum);
                    file.b(tagAuboidV3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (OutOfMemoryError | ID3Exception ex) {
            message = ex.getMessage();
            ex.printStackTrace();
        }
        return message;
    }

    public int getVersion(File f) {
        return new org.blinkenlights.jid3.b_2(f).d();
    }

    /**
     * Copies f to <external storage>/<default_folder>/<f's name> via StorageUtils. Returns the
     * copier's message, or the exception message if the copy throws.
     */
    public String saveToFolder(Context context, File f) {
        String regularPlaylistPath = "/" + context.getString(R.string.default_folder) + "/";
        String artworkSaverURIPath = Environment.getExternalStorageDirectory() + regularPlaylistPath + f.getName();
        String message = null;
        f.toString();
        try {
            message = artworkSaver.copyFileToDocument(context, artworkSaverURIPath, f);
            File oldFile = new File(Environment.getExternalStorageDirectory() + regularPlaylistPath + f.getName());
            if (oldFile.exists()) oldFile.delete();
        } catch (Exception ex) {
            message = ex.getMessage();
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Returns null when the file has no picture, or when decoding fails or runs out of memory.
     */
    public Bitmap getArtwork(File f) throws Exception {
        loadArtwork(f);
        if (imageData != null) {
            try {
                return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when the file has no tag.
     */
    public String getTitle(File f) throws OutOfMemoryError, ID3Exception {
        String title = null;
        j tagAuboidV3 = new org.blinkenlights.jid3.b_2(f).a();
        if (tagAuboidV3 != null) {
            title = tagAuboidV3.d();
        }
        return title;
    }

    /**
     * Returns "" rather than null when the file has no tag.
     */
    public String getArtist(File f) throws OutOfMemoryError, ID3Exception {
        String artistName = "";
        j tagAuboidV3 = new org.blinkenlights.jid3.b_2(f).a();
        if (tagAuboidV3 != null) {
            artistName = tagAuboidV3.e();
        }
        return artistName;
    }

    /**
     * No tag gives "". A tag without a G() frame gives "0".
     */
    public String getDiscNumber(File f) throws OutOfMemoryError, ID3Exception {
        String sDiscNumber = "";
        k idv3_3 = (k) new org.blinkenlights.jid3.b_2(f).a();
        if (idv3_3 != null) {
            int discNum = (idv3_3.G() != null) ? idv3_3.G().u() : 0;
            try {
                sDiscNumber = Integer.toString(discNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sDiscNumber;
    }

    /**
     * Stores the first non-null picture's bytes in imageData and leaves the tag in the tag field.
     * Parse errors and out-of-memory are logged, not thrown.
     */
    public void loadArtwork(File f) throws Exception {
        // Cleared first so a file without pictures does not keep the previous file's artwork.
        imageData = null;
        c_2 file = new org.blinkenlights.jid3.b_2(f);
        try {
            j tagAuboidV3 = file.a();
            if (tagAuboidV3 != null) {
                tag = (k) tagAuboidV3;
                if (tag != null && imageData == null && tag.A() != null && tag.A().length > 0) {
                    b_2[] attachedPictures = tag.A();
                    for (int i = 0; i < tag.A().length; i++) {
                        b_2 p = attachedPictures[i];
                        if (p != null) {
                            imageData = p.v();
                            break;
                        }
                    }
                }
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    public String getAlbum(File f) throws OutOfMemoryError, ID3Exception {
        String albumName = null;
        j tagAuboidV3 = new org.blinkenlights.jid3.b_2(f).a();
        if (tagAuboidV3 != null) {
            albumName = tagAuboidV3.f();
        }
        return albumName;
    }

    /**
     * Joins the entries with ", ", e.g. {"Rock", "Pop"} gives "Rock, Pop". No matching frame gives
     * "".
     */
    public String getTextList(File f) throws OutOfMemoryError, ID3Exception {
        String genresAsStringName = "";
        new org.blinkenlights.jid3.b_2(f).a();
        r textFrame = (r) findFrame(r.class);
        if (textFrame != null) {
            StringBuffer buffer = new StringBuffer();
            String[] genres = textFrame.u();
            if (genres != null) {
                for (int i = 0; i < genres.length; i++) {
                    buffer.append(genres[i]);
                    if (i + 1 < genres.length) {
                        buffer.append(", ");
                    }
                }
            }
            genresAsStringName = buffer.toString();
        }
        return genresAsStringName;
    }

    /**
     * Returns one slot per entry of E(), in the same order. Entries that are null or whose u()
     * throws stay null. The result is null when there is no tag or the read fails.
     */
    public String[] getFrameTexts(File f) throws Exception {
        String[] frameTexts = null;
        try {
            k idv3_3 = (k) new org.blinkenlights.jid3.b_2(f).a();
            if (idv3_3 != null) {
                frameTexts = new String[idv3_3.E().length];
                for (int i = 0; i < idv3_3.E().length; i++) {
                    if (idv3_3.E()[i] != null) {
                        try {
                            frameTexts[i] = idv3_3.E()[i].u();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (ID3Exception | OutOfMemoryError ex2) {
            ex2.printStackTrace();
        }
        return frameTexts;
    }

    /**
     * Text without a parenthesised number is returned as stored.
     */
    public String getGenre(Context context, File f) throws OutOfMemoryError, ID3Exception {
        String genreName = "";
        String[] genres = context.getResources().getStringArray(R.array.genre_list);
        j tagAuboidV3 = new org.blinkenlights.jid3.b_2(f).a();
        if (tagAuboidV3 != null) {
            genreName = tagAuboidV3.g();
            if (genreName != null) {
                try {
                    // numeric genres are stored as "(index)" into the genre list
                    if (genreName.contains("(") && genreName.contains(")")) {
                        int genreIndex = Integer.parseInt(genreName.substring(genreName.indexOf("(") + 1, genreName.indexOf(")")));
                        // An index past the end of genre_list keeps the raw text, e.g. "(200)"
                        // with a shorter list returns "(200)".
                        if (genreIndex < genres.length) {
                            genreName = Arrays.asList(genres).get(genreIndex);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return genreName;
    }

    /**
     * Returns 0 when there is no tag or no entries. Otherwise it returns the w() of the last
     * non-null entry, not the first.
     */
    public Integer getRating(File f) throws ID3Exception, OutOfMemoryError, EOFException {
        int rating = 0;
        k idv3_3 = (k) new org.blinkenlights.jid3.b_2(f).a();
        if (!(idv3_3 == null || idv3_3.E() == null || idv3_3.E().length <= 0)) {
            for (int i = 0; i < idv3_3.E().length; i++) {
                if (idv3_3.E()[i] != null) {
                    rating = idv3_3.E()[i].w();
                }
            }
        }
        return rating;
    }

    /**
     * Like getRating, the value comes from the last non-null entry. Read errors give 0.
     */
    public int getPlayCount(File f) throws Exception {
        int playCount = 0;
        try {
            k idv3_3 = (k) new org.blinkenlights.jid3.b_2(f).a();
            if (idv3_3 != null) {
                for (int i = 0; i < idv3_3.E().length; i++) {
                    if (idv3_3.E()[i] != null) {
                        playCount = idv3_3.E()[i].v();
                    }
                }
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return playCount;
    }

    public String getComposer(File f) throws OutOfMemoryError, ID3Exception {
        String composerName = null;
        j tagAuboidV3 = new org.blinkenlights.jid3.b_2(f).a();
        if (tagAuboidV3 != null) {
            composerName = tagAuboidV3.h();
        }
        return composerName;
    }

    /**
     * No tag gives "0".
     */
    public String getTrackNumber(File f) throws OutOfMemoryError, ID3Exception {
        j tagAuboidV3 = new org.blinkenlights.jid3.b_2(f).a();
        int trackNumber = 0;
        if (tagAuboidV3 != null) {
            trackNumber = tagAuboidV3.i();
        }
        try {
            return Integer.toString(trackNumber);
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    public String getYear(File f) throws OutOfMemoryError, ID3Exception {
        j tagAuboidV3 = new org.blinkenlights.jid3.b_2(f).a();
        int year = 0;
        if (tagAuboidV3 != null) {
            year = tagAuboidV3.j();
        }
        return Integer.toString(year);
    }

    /**
     * No tag, or no K() frame, gives "".
     */
    public String getComment(File f) throws OutOfMemoryError, ID3Exception {
        String commentText = "";
        k idv3_3 = (k) new org.blinkenlights.jid3.b_2(f).a();
        if (!(idv3_3 == null || idv3_3.K() == null)) {
            commentText = idv3_3.K().u();
        }
        return commentText;
    }

    /**
     * With no existing picture, a new one is added from coverArt. Otherwise the first non-null
     * picture's data is replaced, and only when coverArt is not null. Success returns null,
     * because saveToFolder's message is not kept.
     */
    public String setArtwork(Context context, File f, byte[] coverArt) throws Exception {
        String message = null;
        c_2 file = new org.blinkenlights.jid3.b_2(f);
        int oldVersion = getVersion(f);
        if (oldVersion == 3) {
            k vTag = (k) file.a();
            if (vTag != null) {
                try {
                    b_2[] artwork = vTag.A();
                    if (artwork.length == 0) {
                        b_2 attachedPicture = new b_2(null, b_2.a_2.d, "Set by New Playlist Manager", coverArt);
                        attachedPicture.w(coverArt);
                        vTag.v(attachedPicture);
                        file.b(vTag);
                        file.c();
                        saveToFolder(context, f);
                    } else if (coverArt != null && artwork.length > 0) {
                        for (int i = 0; i < artwork.length; i++) {
                            if (artwork[i] != null) {
                                artwork[i].w(coverArt);
                                file.b(vTag);
                                file.c();
                                // Only the first non-null picture is changed.
                                break;
                            }
                        }
                        saveToFolder(context, f);
                    }
                } catch (ID3Exception | OutOfMemoryError ex) {
                    message = ex.getMessage();
                    ex.printStackTrace();
                }
            }
        } else {
            message = this.versionMessage + oldVersion;
        }
        return message;
    }

    public String setTitle(Context context, File f, String title) throws Exception {
        String message = null;
        try {
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                j tagAuboidV3 = file.a();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.m(title);
                    file.b(tagAuboidV3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (OutOfMemoryError | ID3Exception ex) {
            message = ex.getMessage();
            ex.printStackTrace();
        }
        return message;
    }

    public String setArtist(Context context, File f, String artist) throws Exception {
        String message = null;
        try {
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                j tagAuboidV3 = file.a();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.n(artist);
                    file.b(tagAuboidV3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (OutOfMemoryError | ID3Exception ex) {
            // Unlike the other setters, the error is not logged here.
            message = ex.getMessage();
        }
        return message;
    }

    public String setTrackTotal(Context context, File f, String trackTotal) throws Exception {
        String message = null;
        try {
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                int trackNum;
                try {
                    // Non-numeric input writes a total of 0.
                    trackNum = Integer.parseInt(trackTotal);
                } catch (NumberFormatException e) {
                    trackNum = 0;
                    e.printStackTrace();
                }
                k idv3_2 = (k) file.a();
                q trackTotalFrame = new q(trackNum);
                trackTotalFrame.v(trackNum);
                if (idv3_2 != null) {
                    idv3_2.X(trackTotalFrame);
                    file.b(idv3_2);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            // The file path is appended so the caller can tell which file failed.
            message = ex.getMessage() + "\n" + f.toString();
        }
        return message;
    }

    public String setComposer(Context context, File f, String composer) throws Exception {
        String message = null;
        try {
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                j tagAuboidV3 = file.a();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.p(composer);
                    file.b(tagAuboidV3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            message = ex.getMessage() + "\n" + f.toString();
        }
        return message;
    }

    public String setGenres(Context context, File f, String[] genres) throws Exception {
        String message = null;
        try {
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                k tagAuboidV3 = (k) file.a();
                if (tagAuboidV3 != null) {
                    r genresFrame = new r(genres);
                    genresFrame.w(genres);
                    tagAuboidV3.Y(genresFrame);
                    file.b(tagAuboidV3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            message = ex.getMessage() + "\n" + f.toString();
        }
        return message;
    }

    public String setComment(Context context, File f, String comment) throws Exception {
        String message = null;
        try {
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                j tagAuboidV3 = file.a();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.q(comment);
                    file.b(tagAuboidV3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            message = ex.getMessage() + "\n" + f.toString();
        }
        return message;
    }

    /**
     * A negative descriptor is clamped to 0, e.g. -1 becomes 0.
     */
    public String setLyrics(Context context, File f, String unsynchLyrics, int languageID, int descriptor) throws Exception {
        int descriptor2;
        if (descriptor < 0) {
            descriptor2 = 0;
        } else {
            descriptor2 = descriptor;
        }
        String message = null;
        try {
            c_2 file = new org.blinkenlights.jid3.b_2(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                k idv3_3 = (k) file.a();
                if (idv3_3 != null) {
                    m unsynchLirycsFrame = new m(unsynchLyrics, languageID, descriptor2);
                    unsynchLirycsFrame.x(unsynchLyrics, languageID, descriptor2);
                    // This assignment is what findFrame and getTextList later search.
                    frames = idv3_3.E();
                    if (!(frames == null || frames.length <= 0)) {
                        // frameTexts comes from a fresh read of f and is indexed the same way as
                        // frames.
                        String[] frameTexts = getFrameTexts(f);
                        for (int i = 0; i < frames.length; i++) {
                            if (frames[i] != null) {
                                idv3_3.P(frameTexts[i]);
                            }
                        }
                    }
                    idv3_3.x(unsynchLirycsFrame);
                    file.b(idv3_3);
                    file.c();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            message = ex.getMessage();
        }
        return message;
    }
}
