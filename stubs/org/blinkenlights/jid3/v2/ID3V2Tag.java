// Stand-in for JID3's ID3V2Tag (org.blinkenlights.jid3.v2, not served here): the fields the app
// reads from an ID3v2 tag, handed on to an mp3agic tag.
package org.blinkenlights.jid3.v2;

import com.mpatric.mp3agic.ID3v2;

public class ID3V2Tag {
    private final ID3v2 mTag;

    /** Wraps an mp3agic tag (bridge for MediaFile; not JID3 API). */
    public ID3V2Tag(ID3v2 tag) {
        mTag = tag;
    }

    /** The mp3agic tag this hands on to (bridge for MediaFile; not JID3 API). */
    public ID3v2 getMp3agicTag() {
        return mTag;
    }

    public String getArtist() {
        return mTag.getArtist();
    }

    public String getComment() {
        return mTag.getComment();
    }

    public String getGenre() {
        return mTag.getGenreDescription();
    }

    public String getTitle() {
        return mTag.getTitle();
    }

    /** The track number (a "n/total" value gives n), or -1 if there is none. */
    public int getTrackNumber() {
        return number(mTag.getTrack());
    }

    /** The year, or -1 if there is none. */
    public int getYear() {
        return number(mTag.getYear());
    }

    private static int number(String value) {
        if (value == null || value.trim().isEmpty()) {
            return -1;
        }
        return Integer.parseInt(value.split("/")[0].trim());
    }
}
