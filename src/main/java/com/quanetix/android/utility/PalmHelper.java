package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.sync.HttpConnectivity;

import java.net.URI;
import java.net.URL;

public class PalmHelper {

	/**
	 * The body at url as a String; "" when it can't be read. Characters that a URL may not hold as
	 * they are, such as the '|' between usage records, are sent percent-encoded.
	 */
	public static String readUrl(Context context, String url) {
		try {
			URL u = new URL(url);
			url = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null).toASCIIString();
		} catch (Exception e) {
			Logr.e("UB_PalmHelper", "readUrl, bad url " + url + ": " + e);
		}
		return new String(HttpConnectivity.readByteArrayFromURL(url));
	}
}
