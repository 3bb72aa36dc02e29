// Stand-in for Google Play services' WebImage (not served here): the URL of an image shown by the
// cast receiver.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }
}
