/*
 * Reads and writes ID3v2 fields of MP3 files through jid3, and every call opens the file afresh.
 * Writers share one path: require ID3v2 version 3 via getVersion, change the tag, call setID3Tag
 * and sync, then run saveToFolder. Most writers return that method's message, a version message or
 * an exception message, and null when nothing was reported. Readers return a default such as "",
 * "0" or null when there is no tag. Several setters write a slot other than their name suggests,
 * so each is matched by the getter that reads the same slot. Artwork is read in two steps:
 * loadArtwork fills imageData, which getArtwork then decodes.
 */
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
import org.blinkenlights.jid3.MediaFile;
import org.blinkenlights.jid3.v2.APICID3V2Frame;
import org.blinkenlights.jid3.v2.ID3V2Tag;
import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;
import org.blinkenlights.jid3.v2.POPMID3V2Frame;
import org.blinkenlights.jid3.v2.TBPMTextInformationID3V2Frame;
import org.blinkenlights.jid3.v2.TCOMTextInformationID3V2Frame;
import org.blinkenlights.jid3.v2.TPE2TextInformationID3V2Frame;

public class Id3TagEditor {
    /**
     * Last tag cast by loadArtwork; no other method in this class reads it.
     */
    private ID3V2_3_0Tag tag;
    /**
     * Picture bytes of the first non-null APIC frame, filled by loadArtwork and decoded by
     * getArtwork; null when the last loaded file had none.
     */
    private byte[] imageData;
    private final StorageUtils artworkSaver = new StorageUtils();
    /**
     * POPM frames of the tag last handled by setLyrics; findFrame scans this array, so it finds
     * nothing before setLyrics has run.
     */
    private org.blinkenlights.jid3.v2.ID3V2Frame[] frames = null;
    /**
     * Prefix for the version error, e.g. a tag of version 4 yields "Not Version ID3V2_3. Found
     * V4".
     */
    private String versionMessage = "Not Version ID3V2_3. Found V";

    /**
     * Returns the first element of frames that is an instance of frameTypeValue, subclasses
     * included since isInstance is used, or null when frames is unset or holds no match.
     */
    private org.blinkenlights.jid3.v2.ID3V2Frame findFrame(Class frameTypeValue) {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                org.blinkenlights.jid3.v2.ID3V2Frame frame = frames[i];
                if (frameTypeValue.isInstance(frame)) {
                    return frame;
                }
            }
        }
        return null;
    }

    /**
     * Writes newText into the TPE2 frame, which getComment reads back. Unlike most setters here,
     * ID3Exception and OutOfMemoryError reach the caller instead of becoming the returned message.
     */
    public String setTextFrame(Context context, File f, String newText) throws OutOfMemoryError, ID3Exception {
        String message = null;
        MediaFile file = new org.blinkenlights.jid3.MP3File(f);
        // getVersion opens its own MP3File on the same path, so the version is read from the file
        // on disk rather than through this instance.
        int oldVersion = getVersion(f);
        if (oldVersion == 3) {
            // The cast assumes the tag object is an ID3V2_3_0Tag. Any other type throws ClassCastException,
            // which is not caught.
            ID3V2_3_0Tag idv3_3 = (ID3V2_3_0Tag) file.getID3V2Tag();
            if (idv3_3 != null) {
                TPE2TextInformationID3V2Frame textFrame = new TPE2TextInformationID3V2Frame(newText);
                textFrame.setBandOrchestraAccompaniment(newText);
                idv3_3.setTPE2TextInformationFrame(textFrame);
                file.setID3Tag(idv3_3);
                file.sync();
                // saveToFolder runs after file.sync(), so it copies the file as left by that call.
                message = saveToFolder(context, f);
            }
        } else {
            message = this.versionMessage + oldVersion;
        }
        return message;
    }

    /**
     * Stores album as the tag's title, the slot that getComposer reads.
     */
    public String setAlbum(Context context, File f, String album) throws Exception {
        String message = null;
        try {
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2Tag tagAuboidV3 = file.getID3V2Tag();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.setTitle(album);
                    file.setID3Tag(tagAuboidV3);
                    file.sync();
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
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2Tag tagAuboidV3 = file.getID3V2Tag();
                if (tagAuboidV3 != null) {
                    try {
                        trackNum = Integer.parseInt(trackNumber);
                    } catch (NumberFormatException e) {
                        // Non-numeric input, e.g. "7a" or "", is written as track 0.
                        trackNum = 0;
                    }
                    tagAuboidV3.setTrackNumber(trackNum);
                    file.setID3Tag(tagAuboidV3);
                    file.sync();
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
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2Tag tagAuboidV3 = file.getID3V2Tag();
                if (tagAuboidV3 != null) {
                    try {
                        yearNum = Integer.parseInt(year);
                    } catch (NumberFormatException e) {
                        // Non-numeric input such as "" or "199x" is written as year 1900.
                        yearNum = 1900;
                    }
                    tagAuboidV3.setYear(yearNum);
                    file.setID3Tag(tagAuboidV3);
                    file.sync();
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

    /**
     * Returns the ID3v2 version jid3 reports; every writer goes ahead only when this is 3.
     */
    public int getVersion(File f) {
        return new org.blinkenlights.jid3.MP3File(f).getID3V2Version();
    }

    /**
     * Copies <external storage>/<default_folder>/<f's name>, when there is such a file, onto f's
     * document via StorageUtils, then deletes it. Returns the copier's message (null when there is
     * nothing to copy), or the exception message if the copy throws.
     */
    public String saveToFolder(Context context, File f) {
        String regularPlaylistPath = "/" + context.getString(R.string.default_folder) + "/";
        String artworkSaverURIPath = Environment.getExternalStorageDirectory() + regularPlaylistPath + f.getName();
        String message = null;
        f.toString();
        try {
            if (new File(artworkSaverURIPath).exists()) message = artworkSaver.copyFileToDocument(context, artworkSaverURIPath, f);
            File oldFile = new File(Environment.getExternalStorageDirectory() + regularPlaylistPath + f.getName());
            // The delete follows the copy inside the try, so if copyFileToDocument throws, the
            // staged file stays in place; after a successful copy it is removed and a later call
            // will not copy it again.
            if (oldFile.exists()) oldFile.delete();
        } catch (Exception ex) {
            message = ex.getMessage();
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Decodes the bytes loadArtwork stores. Returns null when the file has no picture, the bytes
     * cannot be decoded, or decoding throws or runs out of memory.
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
     * Reads the tag's album field, the slot setTitle writes; null without a tag.
     */
    public String getTitle(File f) throws OutOfMemoryError, ID3Exception {
        String title = null;
        ID3V2Tag tagAuboidV3 = new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        if (tagAuboidV3 != null) {
            title = tagAuboidV3.getAlbum();
        }
        return title;
    }

    /**
     * Reads the artist field that setArtist writes; "" only when there is no tag.
     */
    public String getArtist(File f) throws OutOfMemoryError, ID3Exception {
        String artistName = "";
        ID3V2Tag tagAuboidV3 = new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        if (tagAuboidV3 != null) {
            artistName = tagAuboidV3.getArtist();
        }
        return artistName;
    }

    /**
     * No tag gives "". A tag without a TBPM frame gives "0".
     */
    public String getDiscNumber(File f) throws OutOfMemoryError, ID3Exception {
        String sDiscNumber = "";
        ID3V2_3_0Tag idv3_3 = (ID3V2_3_0Tag) new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        if (idv3_3 != null) {
            // The value is the TBPM frame that setTrackTotal writes, e.g. a stored 12 gives "12".
            int discNum = (idv3_3.getTBPMTextInformationFrame() != null) ? idv3_3.getTBPMTextInformationFrame().getBeatsPerMinute() : 0;
            try {
                sDiscNumber = Integer.toString(discNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sDiscNumber;
    }

    public void loadArtwork(File f) throws Exception {
        // Cleared first so that a file without pictures does not leave the previous file's bytes
        // for getArtwork.
        imageData = null;
        MediaFile file = new org.blinkenlights.jid3.MP3File(f);
        try {
            ID3V2Tag tagAuboidV3 = file.getID3V2Tag();
            if (tagAuboidV3 != null) {
                tag = (ID3V2_3_0Tag) tagAuboidV3;
                if (tag != null && imageData == null && tag.getAPICFrames() != null && tag.getAPICFrames().length > 0) {
                    APICID3V2Frame[] attachedPictures = tag.getAPICFrames();
                    // Takes the first non-null APIC frame in tag order, whatever its picture type,
                    // and stops there.
                    for (int i = 0; i < tag.getAPICFrames().length; i++) {
                        APICID3V2Frame p = attachedPictures[i];
                        if (p != null) {
                            imageData = p.getPictureData();
                            break;
                        }
                    }
                }
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the tag's comment field, the slot setComposer writes; null without a tag.
     */
    public String getAlbum(File f) throws OutOfMemoryError, ID3Exception {
        String albumName = null;
        ID3V2Tag tagAuboidV3 = new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        if (tagAuboidV3 != null) {
            albumName = tagAuboidV3.getComment();
        }
        return albumName;
    }

    /**
     * Joins the TCOM frame's entries, written by setGenres, with ", ", e.g. ["Rock","Pop"] gives
     * "Rock, Pop". No tag, no frame or a null array gives "".
     */
    public String getTextList(File f) throws OutOfMemoryError, ID3Exception {
        String genresAsStringName = "";
        ID3V2_3_0Tag idv3_3 = (ID3V2_3_0Tag) new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        TCOMTextInformationID3V2Frame textFrame = (idv3_3 != null) ? idv3_3.getTCOMTextInformationFrame() : null;
        if (textFrame != null) {
            StringBuffer buffer = new StringBuffer();
            String[] genres = textFrame.getComposers();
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
     * Returns one slot per entry of getPOPMFrames(), in the same order. Entries that are null or
     * whose getEmailToUser() throws stay null. The result is null when there is no tag or the read fails.
     */
    public String[] getFrameTexts(File f) throws Exception {
        String[] frameTexts = null;
        try {
            ID3V2_3_0Tag idv3_3 = (ID3V2_3_0Tag) new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
            if (idv3_3 != null) {
                // One slot per POPM frame, so setLyrics can pair each of its frames[i] with
                // frameTexts[i] when removing frames.
                frameTexts = new String[idv3_3.getPOPMFrames().length];
                for (int i = 0; i < idv3_3.getPOPMFrames().length; i++) {
                    if (idv3_3.getPOPMFrames()[i] != null) {
                        try {
                            frameTexts[i] = idv3_3.getPOPMFrames()[i].getEmailToUser();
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
     * Returns "" without a tag, and null when the tag holds no genre.
     */
    public String getGenre(Context context, File f) throws OutOfMemoryError, ID3Exception {
        String genreName = "";
        String[] genres = context.getResources().getStringArray(R.array.genre_list);
        ID3V2Tag tagAuboidV3 = new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        if (tagAuboidV3 != null) {
            genreName = tagAuboidV3.getGenre();
            if (genreName != null) {
                try {
                    // numeric genres are stored as "(index)" into the genre list
                    if (genreName.contains("(") && genreName.contains(")")) {
                        // E.g. "(17)" parses to 17 and becomes genre_list entry 17 when the list
                        // has more than 17 entries. An index past the end keeps the raw text, and
                        // so does "(x)", whose NumberFormatException is caught below.
                        int genreIndex = Integer.parseInt(genreName.substring(genreName.indexOf("(") + 1, genreName.indexOf(")")));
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
     * Returns 0 when there is no tag or no entries. Otherwise it returns the getRating() of the
     * last non-null entry, not the first.
     */
    public Integer getRating(File f) throws ID3Exception, OutOfMemoryError, EOFException {
        int rating = 0;
        ID3V2_3_0Tag idv3_3 = (ID3V2_3_0Tag) new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        if (!(idv3_3 == null || idv3_3.getPOPMFrames() == null || idv3_3.getPOPMFrames().length <= 0)) {
            for (int i = 0; i < idv3_3.getPOPMFrames().length; i++) {
                if (idv3_3.getPOPMFrames()[i] != null) {
                    rating = idv3_3.getPOPMFrames()[i].getRating();
                }
            }
        }
        return rating;
    }

    /**
     * Like getRating, returns the play count of the last non-null POPM frame, or 0 when there is
     * no tag or no frame.
     */
    public int getPlayCount(File f) throws Exception {
        int playCount = 0;
        try {
            ID3V2_3_0Tag idv3_3 = (ID3V2_3_0Tag) new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
            if (idv3_3 != null) {
                for (int i = 0; i < idv3_3.getPOPMFrames().length; i++) {
                    if (idv3_3.getPOPMFrames()[i] != null) {
                        playCount = idv3_3.getPOPMFrames()[i].getPlayCount();
                    }
                }
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return playCount;
    }

    /**
     * Reads the tag's title field, the slot setAlbum writes; null without a tag.
     */
    public String getComposer(File f) throws OutOfMemoryError, ID3Exception {
        String composerName = null;
        ID3V2Tag tagAuboidV3 = new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        if (tagAuboidV3 != null) {
            composerName = tagAuboidV3.getTitle();
        }
        return composerName;
    }

    /**
     * No tag gives "0"; otherwise the stored number is returned as text, e.g. 5 gives "5".
     */
    public String getTrackNumber(File f) throws OutOfMemoryError, ID3Exception {
        ID3V2Tag tagAuboidV3 = new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        int trackNumber = 0;
        if (tagAuboidV3 != null) {
            trackNumber = tagAuboidV3.getTrackNumber();
        }
        try {
            return Integer.toString(trackNumber);
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * No tag gives "0", not the 1900 that setYear writes for unparsable input.
     */
    public String getYear(File f) throws OutOfMemoryError, ID3Exception {
        ID3V2Tag tagAuboidV3 = new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        int year = 0;
        if (tagAuboidV3 != null) {
            year = tagAuboidV3.getYear();
        }
        return Integer.toString(year);
    }

    /**
     * No tag, or no TPE2 frame, gives "".
     */
    public String getComment(File f) throws OutOfMemoryError, ID3Exception {
        String commentText = "";
        ID3V2_3_0Tag idv3_3 = (ID3V2_3_0Tag) new org.blinkenlights.jid3.MP3File(f).getID3V2Tag();
        if (!(idv3_3 == null || idv3_3.getTPE2TextInformationFrame() == null)) {
            commentText = idv3_3.getTPE2TextInformationFrame().getBandOrchestraAccompaniment();
        }
        return commentText;
    }

    /**
     * Adds a FrontCover APIC frame when the tag has none. Otherwise, if coverArt is non-null, it
     * replaces the data of the first non-null frame only. saveToFolder's message is not kept, so a
     * completed write returns null.
     */
    public String setArtwork(Context context, File f, byte[] coverArt) throws Exception {
        String message = null;
        MediaFile file = new org.blinkenlights.jid3.MP3File(f);
        int oldVersion = getVersion(f);
        if (oldVersion == 3) {
            ID3V2_3_0Tag vTag = (ID3V2_3_0Tag) file.getID3V2Tag();
            if (vTag != null) {
                try {
                    APICID3V2Frame[] artwork = vTag.getAPICFrames();
                    if (artwork.length == 0) {
                        APICID3V2Frame attachedPicture = new APICID3V2Frame(null, APICID3V2Frame.PictureType.FrontCover, "Set by New Playlist Manager", coverArt);
                        attachedPicture.setPictureData(coverArt);
                        vTag.addAPICFrame(attachedPicture);
                        file.setID3Tag(vTag);
                        file.sync();
                        saveToFolder(context, f);
                    } else if (coverArt != null && artwork.length > 0) {
                        for (int i = 0; i < artwork.length; i++) {
                            if (artwork[i] != null) {
                                artwork[i].setPictureData(coverArt);
                                file.setID3Tag(vTag);
                                file.sync();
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

    /**
     * Stores title in the tag's album field, the slot getTitle reads.
     */
    public String setTitle(Context context, File f, String title) throws Exception {
        String message = null;
        try {
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2Tag tagAuboidV3 = file.getID3V2Tag();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.setAlbum(title);
                    file.setID3Tag(tagAuboidV3);
                    file.sync();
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

    /**
     * Writes the artist field; on failure only the exception message is returned, with no stack
     * trace printed.
     */
    public String setArtist(Context context, File f, String artist) throws Exception {
        String message = null;
        try {
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2Tag tagAuboidV3 = file.getID3V2Tag();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.setArtist(artist);
                    file.setID3Tag(tagAuboidV3);
                    file.sync();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (OutOfMemoryError | ID3Exception ex) {
            message = ex.getMessage();
        }
        return message;
    }

    /**
     * Stores the parsed number as the TBPM frame value, which getDiscNumber reads back. Unparsable
     * input is stored as 0.
     */
    public String setTrackTotal(Context context, File f, String trackTotal) throws Exception {
        String message = null;
        try {
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                int trackNum;
                try {
                    trackNum = Integer.parseInt(trackTotal);
                } catch (NumberFormatException e) {
                    trackNum = 0;
                    e.printStackTrace();
                }
                ID3V2_3_0Tag idv3_2 = (ID3V2_3_0Tag) file.getID3V2Tag();
                TBPMTextInformationID3V2Frame trackTotalFrame = new TBPMTextInformationID3V2Frame(trackNum);
                trackTotalFrame.setBeatsPerMinute(trackNum);
                if (idv3_2 != null) {
                    idv3_2.setTBPMTextInformationFrame(trackTotalFrame);
                    file.setID3Tag(idv3_2);
                    file.sync();
                    message = saveToFolder(context, f);
                }
            } else {
                message = this.versionMessage + oldVersion;
            }
        } catch (ID3Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            // Appends a newline and the file's path to the exception message.
            message = ex.getMessage() + "\n" + f.toString();
        }
        return message;
    }

    /**
     * Stores composer in the tag's comment field, the slot getAlbum reads.
     */
    public String setComposer(Context context, File f, String composer) throws Exception {
        String message = null;
        try {
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2Tag tagAuboidV3 = file.getID3V2Tag();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.setComment(composer);
                    file.setID3Tag(tagAuboidV3);
                    file.sync();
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
     * Replaces the TCOM frame with one holding genres; getTextList joins the entries back into one
     * string.
     */
    public String setGenres(Context context, File f, String[] genres) throws Exception {
        String message = null;
        try {
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2_3_0Tag tagAuboidV3 = (ID3V2_3_0Tag) file.getID3V2Tag();
                if (tagAuboidV3 != null) {
                    TCOMTextInformationID3V2Frame genresFrame = new TCOMTextInformationID3V2Frame(genres);
                    genresFrame.setComposers(genres);
                    tagAuboidV3.setTCOMTextInformationFrame(genresFrame);
                    file.setID3Tag(tagAuboidV3);
                    file.sync();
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
     * Stores comment as the tag's genre, the slot getGenre reads and maps from the "(n)" form.
     */
    public String setComment(Context context, File f, String comment) throws Exception {
        String message = null;
        try {
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2Tag tagAuboidV3 = file.getID3V2Tag();
                if (tagAuboidV3 != null) {
                    tagAuboidV3.setGenre(comment);
                    file.setID3Tag(tagAuboidV3);
                    file.sync();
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
     * Replaces all POPM frames with one built from unsynchLyrics, languageID and descriptor, which
     * getFrameTexts, getRating and getPlayCount read back. A negative descriptor is clamped to 0,
     * e.g. -3 becomes 0.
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
            MediaFile file = new org.blinkenlights.jid3.MP3File(f);
            int oldVersion = getVersion(f);
            if (oldVersion == 3) {
                ID3V2_3_0Tag idv3_3 = (ID3V2_3_0Tag) file.getID3V2Tag();
                if (idv3_3 != null) {
                    POPMID3V2Frame unsynchLirycsFrame = new POPMID3V2Frame(unsynchLyrics, languageID, descriptor2);
                    unsynchLirycsFrame.setPopularity(unsynchLyrics, languageID, descriptor2);
                    // Kept in the frames field, which findFrame later scans.
                    frames = idv3_3.getPOPMFrames();
                    if (!(frames == null || frames.length <= 0)) {
                        // getFrameTexts opens the file again; each non-null frames[i] is removed
                        // by the text at the same index of its result.
                        String[] frameTexts = getFrameTexts(f);
                        for (int i = 0; i < frames.length; i++) {
                            if (frames[i] != null) {
                                idv3_3.removePOPMFrame(frameTexts[i]);
                            }
                        }
                    }
                    // Added only after the removals, so a frame sharing a removed text is not
                    // taken out with them.
                    idv3_3.addPOPMFrame(unsynchLirycsFrame);
                    file.setID3Tag(idv3_3);
                    file.sync();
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
