// Stand-in for the Google Cast SDK's ApplicationMetadata (not served here): the receiver
// application's description handed to onApplicationConnected; the app reads nothing from it.
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
