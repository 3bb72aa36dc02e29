// Stand-in for the LiveMixtapes client library's MixtapeService (com.mad.lib.lms, not served
// here): a blocking client of LiveMixtapes' stream search, GET
// http://mobile.livemixtapes.com/api/streams.json?title=<title>, read with Gson.
package com.mad.lib.lms;

import com.google.gson.Gson;
import com.mad.lib.lms.model.M3U8Stream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MixtapeService {
    private static final String STREAMS_URL = "http://mobile.livemixtapes.com/api/streams.json?title=";

    private final Gson mGson = new Gson();

    /** The streams of the tracks titled {@code title} (case ignored). */
    public M3U8Stream getM3u8Stream(String title) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(STREAMS_URL + URLEncoder.encode(title, "UTF-8")).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Stream search answered " + connection.getResponseCode());
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                return mGson.fromJson(reader, M3U8Stream.class);
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
