// Stand-in for JID3's ID3V2_3_0Tag (org.blinkenlights.jid3.v2, not served here): a new ID3v2.3
// tag, built on mp3agic's ID3v23Tag.
package org.blinkenlights.jid3.v2;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v23Tag;

public class ID3V2_3_0Tag extends ID3V2Tag {
    private final Tag mTag;

    public ID3V2_3_0Tag() {
        this(new Tag());
    }

    private ID3V2_3_0Tag(Tag tag) {
        super(tag);
        mTag = tag;
    }

    public void setAlbum(String album) {
        mTag.setAlbum(album);
    }

    public void setArtist(String artist) {
        mTag.setArtist(artist);
    }

    public void setComment(String comment) {
        mTag.setComment(comment);
    }

    /** Any genre text (ID3v2.3 TCON is free text; mp3agic's setter takes only ID3v1 genres). */
    public void setGenre(String genre) {
        mTag.setText(ID3v23Tag.ID_GENRE, genre);
    }

    public void setTitle(String title) {
        mTag.setTitle(title);
    }

    public void setTrackNumber(int trackNumber) {
        mTag.setTrack(String.valueOf(trackNumber));
    }

    public void setYear(int year) {
        mTag.setYear(String.valueOf(year));
    }

    public void setTPE2TextInformationFrame(TPE2TextInformationID3V2Frame frame) {
        mTag.setAlbumArtist(frame.mText);
    }

    public void addAPICFrame(APICID3V2Frame frame) {
        mTag.setAlbumImage(frame.mPictureData, frame.mMimeType, frame.mPictureType.mCode, frame.mDescription);
    }

    /** mp3agic's ID3v23Tag with a plain text frame setter. */
    private static class Tag extends ID3v23Tag {
        void setText(String frameId, String text) {
            EncodedText encoded = new EncodedText(text);
            byte[] textBytes = encoded.toBytes(true, false);
            byte[] data = new byte[1 + textBytes.length];
            data[0] = encoded.getTextEncoding();
            System.arraycopy(textBytes, 0, data, 1, textBytes.length);
            invalidateDataLength();
            addFrame(createFrame(frameId, data), true);
        }
    }
}
