// Stand-in for Google Mobile Ads' InterstitialAd (not served here): only the type of an unused
// BaseActivity field.
package com.google.android.gms.ads;

public final class InterstitialAd {
    private InterstitialAd() {
    }
}
