// Stand-in for JID3's MediaFile (org.blinkenlights.jid3, not served here): a file whose ID3v2 tag
// is read and written; the work is handed on to mp3agic.
package org.blinkenlights.jid3;

import com.mpatric.mp3agic.Mp3File;

import org.blinkenlights.jid3.v2.ID3V2Tag;

import java.io.File;

public abstract class MediaFile {
    private final File mFile;
    private ID3V2Tag mReadTag;
    private ID3V2Tag mNewTag;

    protected MediaFile(File file) {
        mFile = file;
    }

    /** The file's ID3v2 tag, or null if it has none. */
    public ID3V2Tag getID3V2Tag() throws ID3Exception {
        if (mReadTag == null) {
            Mp3File mp3 = open();
            if (mp3.hasId3v2Tag()) {
                mReadTag = new ID3V2Tag(mp3.getId3v2Tag());
            }
        }
        return mReadTag;
    }

    /** The tag the next sync() writes to the file. */
    public void setID3Tag(ID3V2Tag tag) {
        mNewTag = tag;
    }

    /** Writes the tag set by setID3Tag into the file (through a copy that replaces it). */
    public void sync() throws ID3Exception {
        if (mNewTag == null) {
            return;
        }
        Mp3File mp3 = open();
        mp3.setId3v2Tag(mNewTag.getMp3agicTag());
        File tmp = new File(mFile.getPath() + ".tmp");
        try {
            mp3.save(tmp.getPath());
        } catch (Exception e) {
            tmp.delete();
            throw new ID3Exception("Could not write the tag of " + mFile, e);
        }
        if (!tmp.renameTo(mFile)) {
            tmp.delete();
            throw new ID3Exception("Could not replace " + mFile, null);
        }
        mReadTag = mNewTag;
    }

    private Mp3File open() throws ID3Exception {
        try {
            return new Mp3File(mFile.getPath());
        } catch (Exception e) {
            throw new ID3Exception("Could not read " + mFile, e);
        }
    }
}
