// Stand-in for JID3's APICID3V2Frame (org.blinkenlights.jid3.v2, not served here): an attached
// picture frame.
package org.blinkenlights.jid3.v2;

public class APICID3V2Frame {
    final String mMimeType;
    final PictureType mPictureType;
    final String mDescription;
    final byte[] mPictureData;

    public APICID3V2Frame(String mimeType, PictureType pictureType, String description, byte[] pictureData) {
        mMimeType = mimeType;
        mPictureType = pictureType;
        mDescription = description;
        mPictureData = pictureData;
    }

    /** APIC picture types, with their ID3v2 codes. */
    public enum PictureType {
        /**
         * Only Artist here; JID3 defines all APIC types.
         */
        Artist((byte) 0x08);

        final byte mCode;

        PictureType(byte code) {
            mCode = code;
        }
    }
}
