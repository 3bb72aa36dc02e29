// Stand-in for JID3's MP3File (org.blinkenlights.jid3, not served here): an MP3 MediaFile.
package org.blinkenlights.jid3;

import java.io.File;

public class MP3File extends MediaFile {
    public MP3File(File file) {
        super(file);
    }
}
