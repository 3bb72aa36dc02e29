// Stand-in for the support library's MediaRouter (mediarouter-v7, not served here): the app only
// gets it and hands it the media session to route while casting; routes are VideoCastManager's.
package android.support.v7.media;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;

public final class MediaRouter {
    private static MediaRouter sInstance;

    private Object mMediaSession;

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public void setMediaSessionCompat(MediaSessionCompat mediaSession) {
        mMediaSession = mediaSession;
    }

    public void setMediaSession(Object mediaSession) {
        mMediaSession = mediaSession;
    }

    /** A media route (only the type of VideoCastConsumerImpl.onCastDeviceDetected's argument). */
    public static class RouteInfo {
    }
}
