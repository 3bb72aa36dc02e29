package com.mk.music;

/**
 * Values shared by the loaders and the playback code when they talk to LiveMixtapes.
 */
public final class Constants {

    /**
     * User agent of a phone browser: the site serves its mobile pages to it.
     */
    public static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 7.1.1; Nexus 5X Build/N4F26T) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Mobile Safari/537.36";

    /**
     * Referrer sent with page requests.
     */
    public static final String HTTP_REFERER = "http://mobile.livemixtapes.com/";

    /**
     * Only static values live here, so the class is never instantiated.
     */
    private Constants() {
    }
}
