/*
 * Reads and writes metadata fields of audio files through the jaudiotagger library, treating each
 * file's tag as an MP4 tag. Every public method stands alone: it parses the file with
 * AudioFileIO.read and takes its tag. It then either returns the first value for one key, or sets
 * one field, puts the tag back on the file and commits it to disk. No call order is required
 * between methods, and the only shared state is a byte array that getArtwork fills. Getters return
 * null when there is no tag and getRating returns 0; setters return null unless an exception was
 * caught, in which case they return its message.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.TagException;

/**
 * Each call opens and parses the file anew, so reading several fields of one file parses it once
 * per field.
 */
public class AudioFileTags {
    private String logTag = "jaudiotagger_mp4 ";
    private MediaStoreQueries helper = new MediaStoreQueries();
    /**
     * Filled by getArtwork with the binary data of the last artwork it found, and kept after that
     * call returns; setArtwork's parameter of the same name shadows this field, so setArtwork
     * neither reads nor changes it.
     */
    private byte[] artworkBytes;

    //*****************************************ARTWORK*****************************************//

    public Bitmap getArtwork(File software_file) throws Exception {
        // Returns the first embedded picture as a Bitmap, or null when the file has no tag, no
        // artwork, no binary data, or data that cannot be decoded.
        try {
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            // The cast is checked at run time: a null tag passes through as null and is handled by
            // the next check, while a tag of any other class raises ClassCastException, which no
            // catch clause here handles, so it reaches the caller.
            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            if(tag == null) return null;

            // getFirstArtwork yields only the first picture; any further images in the tag are
            // ignored by this method.
            org.jaudiotagger.tag.images.Artwork artwork = tag.getFirstArtwork();

            if(artwork == null) return null;

            // Stored in the field rather than a local, so the bytes of the last artwork read
            // remain on the instance after the method returns, even when decoding below fails.
            artworkBytes = artwork.getBinaryData();
            if(artworkBytes == null) return null;

            try {
                // decodeByteArray returns null rather than throwing when the bytes are not a
                // format Android can decode, so a file that has artwork can still yield null here.
                return BitmapFactory.decodeByteArray(artworkBytes, 0, artworkBytes.length);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
            catch (OutOfMemoryError e){
                // OutOfMemoryError is an Error, not an Exception, so the clause above cannot catch
                // it; this clause turns a picture too large for the heap into a null result
                // instead of a crash.
                e.printStackTrace();
                return null;
            }


        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            // Rethrown unchanged; the outer catch logs nothing, so the caller sees the same read
            // failure AudioFileIO.read raised.
            throw e;
        }
    }

    //*****************************************TEXT FIELDS****************************************//


    public String getAlbum(File software_file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        // Holds null until a tag is found, so a file without a tag gives null rather than an empty
        // string.
        String returnString = null;
        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

        if(audioFile != null) {

            org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            // This getter alone reads with an Mp4FieldKey. The others call getFirst with a FieldKey.
            if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.mp4.Mp4FieldKey.ALBUM);
        }
        return returnString;
    }


    /**
     * The remaining string getters follow one pattern. They return null when the tag object is
     * null, and otherwise whatever getFirst returns for their key.
     */
    public String getArtist(File software_file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        String returnString = null;
        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

        if(audioFile != null) {

            // The variable is declared as AbstractTag, so getFirst here takes a FieldKey; the cast
            // to Mp4Tag still runs and fails at run time for any other tag class.
            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.ARTIST);
        }
        return returnString;
    }


    public String getBpm(File software_file) throws Exception{
        // The try and catch leave behaviour unchanged: the five read exceptions are rethrown as
        // they are, and any other exception also passes out because the method declares throws
        // Exception.
        try {
            String returnString = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

                // BPM is returned as the stored text, with no parsing into a number.
                if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.BPM);
            }
            return returnString;
        }
        catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex){
            throw ex;
        }
    }



    public String getComment(File software_file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        String returnString = null;
        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

        if(audioFile != null) {

            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            // Only the first comment value is returned.
            if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.COMMENT);
        }
        return returnString;
    }


    public String getComposer(File software_file) throws Exception{
        // Same shape as getBpm: the catch only rethrows, so callers must handle Exception in
        // general.
        try {
            String returnString = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

                if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.COMPOSER);
            }
            return returnString;
        }
        catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex){

            throw ex;
        }
    }


    public String getGenre(File software_file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        String returnString = null;
        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

        if(audioFile != null) {

            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            // The genre comes back as whatever text getFirst produces for the tag; no mapping is
            // applied here.
            if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.GENRE);
        }
        return returnString;
    }


    public Integer getRating(File software_file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        // Starts at 0, so a missing tag, or a field that is blank or not an integer, all give 0
        // rather than null.
        Integer returnInteger = 0;
        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

        if(audioFile != null) {

            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            if(tag != null) {
                String ratingInteger = tag.getFirst(org.jaudiotagger.tag.FieldKey.RATING);
                // Trimming lets padded text parse; for example " 80 " becomes "80" and the method
                // returns 80.
                ratingInteger = ratingInteger.trim();
                try {
                    if (ratingInteger != null) {
                        // A field that trims to nothing is skipped, leaving the 0 default.
                        if (ratingInteger.length() > 0 && ratingInteger != "") {
                            // parseInt accepts only a plain decimal integer: "100" gives 100 and
                            // "-3" gives -3, while "4.5" or "80%" throws and falls to the catch
                            // below.
                            returnInteger = Integer.parseInt(ratingInteger);
                        }
                    }
                } catch (NumberFormatException ex) {
                    // The parse failure is logged and swallowed, so the method still returns 0 and
                    // the caller cannot tell a bad value from a missing one.
                    ex.printStackTrace();
                }
            }

        }
        return returnInteger;
    }


    public String getAlbumArtist(File software_file) throws Exception{
        // Same shape as getBpm: the catch only rethrows, and the result is null when there is no
        // tag.
        try {
            String returnString = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

                // ALBUM_ARTIST is read through the generic FieldKey, the same key that
                // setAlbumArtist writes.
                if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.ALBUM_ARTIST);
            }
            return returnString;
        }
        catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex){
           throw ex;
        }
    }


    public String getTitle(File software_file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        // Stays null when AudioFileIO.read returns null or the tag is absent; otherwise it holds
        // whatever getFirst returns for the title.
        String returnString = null;
        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

        if(audioFile != null) {

            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.TITLE);
        }
        return returnString;
    }


    public String getTrack(File software_file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        String returnString = null;
        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

        if(audioFile != null) {

            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            // The track value is returned as text exactly as getFirst gives it, with no conversion
            // to a number.
            if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.TRACK);
        }
        return returnString;
    }


    public String getYear(File software_file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        String returnString = null;
        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

        if(audioFile != null) {

            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();

            // The year comes back as stored text; no date parsing or range check is done here.
            if(tag != null) returnString = tag.getFirst(org.jaudiotagger.tag.FieldKey.YEAR);
        }
        return returnString;
    }





    //**********************************SETTERS*******************************//


    public String setArtwork(File source_file, byte[] artworkBytes) throws Exception{
        // Writes the caller's bytes as the file's picture and commits it. Unlike the other
        // setters, read failures are returned as a message instead of thrown, while a
        // CannotWriteException from commit is not in the catch list and leaves through throws
        // Exception.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(source_file);

            // Same run-time cast as in getArtwork; a null tag skips all writing and the method
            // returns null.
            org.jaudiotagger.audio.generic.AbstractTag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
            if(tag != null) {

                // Stays null if createArtworkFromFile throws, which selects the else branch below.
                org.jaudiotagger.tag.images.AndroidArtwork artwork = null;
                try {

                    // An IOException here is only recorded as the return message. The method then
                    // carries on with an empty artwork.
                    artwork = org.jaudiotagger.tag.images.AndroidArtwork.createArtworkFromFile(source_file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // returnValue keeps this message even when the commit in the else branch then
                    // succeeds, so a non-null result does not by itself mean nothing was written.
                    returnValue = e.getMessage();

                }

                // Reached when createArtworkFromFile built an artwork from source_file; the data
                // it loaded is then replaced by the caller's bytes.
                if (artwork != null) {
                    artwork.setBinaryData(artworkBytes);
                    // Removing every existing artwork field before setField leaves this picture as
                    // the only artwork field in the tag.
                    tag.deleteArtworkField();

                    tag.setField(artwork);
                    audioFile.setTag(tag);
                    // commit writes the changed tag back to the file; until it runs, the edits
                    // exist only on the in-memory tag.
                    audioFile.commit();

                } else {
                    // Fallback when no artwork could be built from the file: a new AndroidArtwork
                    // carrying only the caller's bytes.
                    artwork = new org.jaudiotagger.tag.images.AndroidArtwork();
                    artwork.setBinaryData(artworkBytes);
                    // No deleteArtworkField call comes before addField and setField on this path,
                    // unlike the branch above.
                    tag.addField(artwork);

                    tag.setField(artwork);

                    audioFile.setTag(tag);
                    audioFile.commit();

                }


            }
            // null means no exception was recorded, either after a successful commit or because
            // the tag was absent and nothing was written.
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            // Read failures become the returned message here instead of being rethrown as in the
            // other setters.
            return e.getMessage();

        }
    }


    public String setTitle(File software_file, String tagString) throws Exception{
        // Returns null after a successful write, and also when the file has no tag, in which case
        // nothing is written; returns the exception message for a failed set or commit; rethrows
        // read failures.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        // If any of these three steps throws, the steps after it do not run. A
                        // failure in setField therefore leaves setTag and commit uncalled, and the
                        // message is returned.
                        tag.setField(org.jaudiotagger.tag.FieldKey.TITLE, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        // Each of the three write-side catches logs the stack trace and keeps only
                        // the message, so callers get the same kind of String result whichever
                        // step failed.
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            // Read failures from AudioFileIO.read are rethrown, so callers handle them apart from
            // the returned message.
            throw e;
        }
    }


    public String setAlbum(File software_file, String tagString) throws Exception{
        // Same contract as setTitle with FieldKey.ALBUM; the text, including an empty string, is
        // passed to setField unchanged.
        try {
            String returnValue = null;

            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if (audioFile != null) {
                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.ALBUM, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }


    public String setArtist(File software_file, String tagString) throws Exception{
        // Same contract as setTitle for FieldKey.ARTIST; the given text replaces the field through
        // setField.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.ARTIST, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }


    /**
     * Same contract as setTitle. The text is passed to setField exactly as given, with no numeric
     * check here.
     */
    public String setBpm(File software_file, String tagString) throws Exception{
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.BPM, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }


    public String setComment(File software_file, String tagString) throws Exception{
        // Same contract as setTitle for FieldKey.COMMENT; returns null without writing when the
        // file has no tag.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.COMMENT, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }


    public String setComposer(File software_file, String tagString) throws Exception{
        // Same flow as setTitle for FieldKey.COMPOSER: a write failure is returned, a read failure
        // is thrown.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.COMPOSER, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        }catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }


    public String setGenre(File software_file, String tagString) throws Exception{
        // Same flow as setTitle for FieldKey.GENRE; the text goes to setField unchanged, so any
        // handling of genre names is left to the library.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.GENRE, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }


    public String setRating(File software_file, int tagInt) throws Exception{
        // Stores the rating as decimal text under FieldKey.RATING, the same text getRating trims
        // and parses back with parseInt.
        try {
            String returnValue = null;
            String tagString = "0";
            try {
                // Gives the decimal form of tagInt, for example 80 becomes "80" and -1 becomes
                // "-1"; no range check is applied.
                tagString = Integer.toString(tagInt);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if (audioFile != null) {
                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        // The rating goes through the same setField, setTag, commit sequence as the
                        // string setters.
                        // Failures are reported the same way, as the returned message.
                        tag.setField(org.jaudiotagger.tag.FieldKey.RATING, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }



    public String setAlbumArtist(File software_file, String tagString) throws Exception{
        // Same flow as setTitle for FieldKey.ALBUM_ARTIST, the key getAlbumArtist reads.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.ALBUM_ARTIST, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }


    public String setTrack(File software_file, String tagString) throws Exception{
        // The track text goes to setField unchanged; if the library rejects it with
        // FieldDataInvalidException, nothing is committed and the message is returned.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.TRACK, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }


    public String setYear(File software_file, String tagString) throws Exception{
        // Same flow as setTitle for FieldKey.YEAR; no date format or range is checked before
        // setField.
        try {
            String returnValue = null;
            org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(software_file);

            if(audioFile != null) {

                org.jaudiotagger.tag.mp4.Mp4Tag tag = (org.jaudiotagger.tag.mp4.Mp4Tag) audioFile.getTag();
                if (tag != null) {
                    try {
                        tag.setField(org.jaudiotagger.tag.FieldKey.YEAR, tagString);
                        audioFile.setTag(tag);
                        audioFile.commit();
                    } catch (KeyNotFoundException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    } catch (CannotWriteException e) {
                        e.printStackTrace();
                        returnValue = e.getMessage();
                    }
                }
            }
            return returnValue;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e){
            throw e;
        }
    }



}
