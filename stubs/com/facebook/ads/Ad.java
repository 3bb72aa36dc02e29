// Stand-in for the Facebook Audience Network SDK's Ad (not served here): what listeners are told about.
package com.facebook.ads;

public interface Ad {
}
