/*
 * Answers three small network questions: whether the active connection is up, what the device's
 * Wi-Fi IPv4 address is as dotted text, and whether a source string names an HTTP or HTTPS
 * location.
 */
package com.mk.music.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class NetworkUtils {
	
	public static boolean isNetworkOnline(ConnectivityManager cm) {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public static String getLanIP(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();

		// The lowest byte becomes the first octet, so 0x0100A8C0 prints as 192.168.0.1.
		return String.format(Locale.getDefault(), "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
	}

	public static boolean isNetworkSource(String source){
		// The scheme may appear anywhere in the string, not only at its start.
		return !android.text.TextUtils.isEmpty(source) && (source.contains("http://") || source.contains("https://"));
	}
}
