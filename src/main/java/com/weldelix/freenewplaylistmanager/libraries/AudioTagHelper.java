/*
 * Reads and writes single FLAC tag fields through jaudiotagger. Getters return the first value of
 * one field, or null when the file has no tag. getRating turns its value into an int, with 0 as
 * the default. loadArtwork decodes the first embedded picture into a Bitmap. Setters put one value
 * on the tag, hand the tag back with setTag and write it to disk with commit; they return null on
 * success, or the message of a key, field-data or write exception. Read failures are rethrown to
 * the caller with their original types.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.TagException;

/**
 * Reads and writes single tag fields of an audio file. Every method reopens the file through
 * AudioFileIO.read, so no tag state is kept between calls apart from artworkBytes. The tag is cast
 * to FlacTag each time; a tag of another type raises ClassCastException, which no method here
 * catches.
 */
public class AudioTagHelper {

    private MediaStoreQueries holder = new MediaStoreQueries();
    private final SelectionPreferenceActivity activity = new SelectionPreferenceActivity();
    /**
     * Holds the raw bytes of the picture last found by loadArtwork. It is assigned only when a
     * file has artwork, so after reading a file without any it still holds the earlier file's
     * bytes. setArtwork takes its bytes as an argument rather than from this field.
     */
    private byte[] artworkBytes;

    public AudioTagHelper() {
    }

    /**
     * Returns null when the file has no tag, no picture or no picture data, and also when decoding
     * fails or runs out of memory. The listed read exceptions, and anything else AudioFileIO.read
     * or the cast throws, reach the caller.
     */
    public Bitmap loadArtwork(File file) throws Exception {
        try {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) org.jaudiotagger.audio.AudioFileIO.read(file).getTag();
            if (tag == null) return null;
            org.jaudiotagger.tag.images.Artwork artwork = tag.getFirstArtwork();
            if (artwork == null) return null;
            // Assigned before the null check below, so the field can become null when the picture
            // carries no binary data.
            artworkBytes = artwork.getBinaryData();
            if (artworkBytes == null) return null;
            try {
                // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so a
                // picture in an unreadable format also ends in a null result rather than an
                // exception.
                return BitmapFactory.decodeByteArray(artworkBytes, 0, artworkBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            // Rethrows the same object, so the caller sees the original checked type; this catch
            // only names which read-side types pass out of the method.
            throw e;
        }
    }

    /**
     * Returns null when the file has no tag; otherwise it returns the first ALBUM comment value
     * read through the Vorbis comment block.
     */
    public String getAlbum(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                // Unlike the other getters, the album goes through getVorbisCommentTag() with a
                // VorbisCommentFieldKey rather than getFirst() with a FieldKey, so a change to one
                // path does not carry over to the other.
                return tag.getVorbisCommentTag().getFirst(org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey.ALBUM);
            }
        }
        return null;
    }

    /**
     * Read path shared by the plain string getters: open the file, cast its tag, and return
     * getFirst for one FieldKey, or null when there is no tag. Read errors propagate as the
     * declared checked exceptions, and nothing is cached between calls.
     */
    public String getArtist(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.ARTIST);
            }
        }

        return null;
    }

    /**
     * BPM comes back as the stored text with no numeric parsing, unlike getRating, and setBpm
     * writes it back as text.
     */
    public String getBpm(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.BPM);
            }
        }

        return null;
    }

    /**
     * Only the first COMMENT value is returned; any further values under the same key are not
     * read.
     */
    public String getComment(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.COMMENT);
            }

        }
        return null;
    }

    /**
     * Same steps as getArtist with the COMPOSER key. A caller that edits the result and passes it
     * to setComposer causes the file to be read again, so no state links the two calls.
     */
    public String getComposer(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.COMPOSER);
            }
        }

        return null;
    }

    /**
     * The genre is returned as the stored text; no mapping of genre codes to names happens here.
     */
    public String getGenre(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.GENRE);
            }
        }

        return null;
    }

    /**
     * Starts at 0 and replaces that only with a successfully parsed integer, so 0 stands for no
     * tag, an empty value and an unparseable value alike. Examples: " 4 " trims to "4" and returns
     * 4; "" keeps 0; "four" raises NumberFormatException inside, which is printed and leaves 0.
     */
    public int getRating(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        int rating = 0;
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                // Trimming first lets padded values such as " 3" parse, because Integer.parseInt
                // rejects surrounding whitespace.
                String ratingString = tag.getFirst(org.jaudiotagger.tag.FieldKey.RATING).trim();
                if (ratingString != null) {
                    try {
                        if (ratingString.length() > 0 && ratingString != "") {
                            // Values outside the int range, such as "3000000000", also raise
                            // NumberFormatException and so return 0.
                            rating = Integer.parseInt(ratingString);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return rating;
    }

    /**
     * Reads ALBUM_ARTIST, which is a separate key from ARTIST. A file can hold different values
     * under the two, and each getter returns only its own.
     */
    public String getAlbumArtist(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.ALBUM_ARTIST);
            }
        }

        return null;
    }

    /**
     * Returns the first TITLE value, or null without a tag, following the getArtist pattern.
     */
    public String getTitle(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.TITLE);
            }
        }

        return null;
    }

    /**
     * The track value comes back as stored text, with no conversion to a number.
     */
    public String getTrack(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.TRACK);
            }
        }

        return null;
    }

    /**
     * The year is returned as text, in whatever form the tag holds it.
     */
    public String getYear(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        if (audioFile != null) {
            org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
            if (tag != null) {
                return tag.getFirst(org.jaudiotagger.tag.FieldKey.YEAR);
            }
        }

        return null;
    }

    /**
     * Always returns null. Unlike the other setters, every failure, including write failures from
     * commit, is thrown to the caller as allowed by throws Exception. The file must already have a
     * tag, since the tag is used without a null check.
     */
    public String setArtwork(File file, byte[] artwork) throws Exception {

        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
        org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
        // Both branches build and set the same field, so the outcome does not depend on whether
        // the file already had a picture.
        if (tag.getFirstArtwork() != null) {
            // The field is declared as picture type DEFAULT_ID with MIME type image/png, an empty
            // description, width and height of 200, colour depth 24 and 0 indexed colours. These
            // values come from the literals here, not from the bytes passed in.
            audioFile.getTag().setField(tag.createArtworkField(artwork, org.jaudiotagger.tag.reference.PictureTypes.DEFAULT_ID, "image/png", "", 200, 200, 24, 0));
        } else {
            audioFile.getTag().setField(tag.createArtworkField(artwork, org.jaudiotagger.tag.reference.PictureTypes.DEFAULT_ID, "image/png", "", 200, 200, 24, 0));
        }
        // The field was set on the tag object taken from this file. setTag hands that object back,
        // and only commit writes the new picture to disk.
        audioFile.setTag(tag);
        audioFile.commit();
        return null;
    }

    /**
     * Returns null on success and also when the file has no tag, in which case nothing is written.
     * It returns the exception message when one of the three caught types is raised. It writes
     * through FieldKey.ALBUM, while getAlbum reads through VorbisCommentFieldKey.ALBUM.
     */
    public String setAlbum(File file, String album) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        // The value is set on the tag first, then the tag goes to setTag() and commit() is
                        // called; a listed exception from any of these three calls is handled by
                        // the catches below.
                        tag.setField(org.jaudiotagger.tag.FieldKey.ALBUM, album);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        // For these three failures the message string is the only signal; no
                        // exception escapes, so the return value is how a caller learns the write
                        // failed.
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            // A failure here comes from AudioFileIO.read, before commit is reached, so the file
            // has not been written.
            throw e;
        }
        return null;
    }

    /**
     * Writes ARTIST through FieldKey, the same key getArtist reads, so a successful call followed
     * by getArtist returns the new value.
     */
    public String setArtist(File file, String artist) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.ARTIST, artist);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }
        return null;
    }

    /**
     * The BPM text is passed on as given; any check on its content is left to setField, whose
     * FieldDataInvalidException becomes the returned message.
     */
    public String setBpm(File file, String bpm) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.BPM, bpm);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }

        return null;
    }

    /**
     * Sets COMMENT through the same setField, setTag and commit sequence; getComment then returns
     * this value as the first comment.
     */
    public String setComment(File file, String comment) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.COMMENT, comment);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }

        return null;
    }

    /**
     * Writes COMPOSER and pairs with getComposer; failures follow the same return-message and
     * rethrow rules as setAlbum.
     */
    public String setComposer(File file, String composer) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.COMPOSER, composer);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }

        return null;
    }

    /**
     * Writes the genre text unchanged under GENRE; no conversion between names and codes happens
     * here.
     */
    public String setGenre(File file, String genre) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.GENRE, genre);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }

        return null;
    }

    /**
     * Converts the int to decimal text before writing, for example 5 becomes "5" and -1 becomes
     * "-1". getRating parses that text back to the same int. The string is built before the file
     * is opened.
     */
    public String setRating(File file, int rating) throws Exception {
        String Rating = Integer.toString(rating);
        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.RATING, Rating);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }

        return null;
    }

    /**
     * Writes ALBUM_ARTIST only; the ARTIST field is left as it was.
     */
    public String setAlbumArtist(File file, String albumArtist) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.ALBUM_ARTIST, albumArtist);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }

        return null;
    }

    /**
     * Sets TITLE and commits at once, so each call rewrites the file even if other fields are
     * about to change.
     */
    public String setTitle(File file, String title) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.TITLE, title);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }

        return null;
    }

    /**
     * The track text is stored as given, so any numbering form the caller passes reaches setField
     * unchanged.
     */
    public String setTrack(File file, String track) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.TRACK, track);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw e;
        }

        return null;
    }

    /**
     * Writes the year text under YEAR; getYear returns it as text again.
     */
    public String setYear(File file, String year) throws Exception {

        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(file);
            if (audioFile != null) {
                org.jaudiotagger.tag.flac.FlacTag tag = (org.jaudiotagger.tag.flac.FlacTag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.YEAR, year);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            // As in every setter, a read error rethrown here means commit was not reached and the
            // file was not written.
            throw e;
        }

        return null;
    }
}
