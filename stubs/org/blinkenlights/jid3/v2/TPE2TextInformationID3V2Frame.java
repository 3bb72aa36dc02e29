// Stand-in for JID3's TPE2TextInformationID3V2Frame (org.blinkenlights.jid3.v2, not served here):
// the TPE2 (band / album artist) text frame.
package org.blinkenlights.jid3.v2;

public class TPE2TextInformationID3V2Frame {
    final String mText;

    public TPE2TextInformationID3V2Frame(String text) {
        mText = text;
    }
}
