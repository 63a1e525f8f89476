package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.sync.HttpConnectivity;

public class PalmHelper {

	/** The body at url as a String; "" when it can't be read. */
	public static String readUrl(Context context, String url) {
		return new String(HttpConnectivity.readByteArrayFromURL(url));
	}
}
