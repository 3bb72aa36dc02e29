// Stand-in for the LiveMixtapes client library's M3U8Stream (com.mad.lib.lms, not served here): a
// stream search answer, as Gson reads it from the site's JSON.
package com.mad.lib.lms.model;

import java.util.List;

public class M3U8Stream {
    public List<TrackResults> trackResults;

    public static class TrackResults {
        public String album_id;
        public String url;
    }
}
