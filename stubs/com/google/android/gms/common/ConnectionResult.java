// Stand-in for Google Play services' ConnectionResult (not served here): the type of
// VideoCastConsumerImpl.onConnectionFailed's argument; the app reads nothing from it.
package com.google.android.gms.common;

public class ConnectionResult {
}
