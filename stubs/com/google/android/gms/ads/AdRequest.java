// Stand-in for Google Mobile Ads' AdRequest (not served here): only the type of an unused
// BaseActivity field.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }
}
