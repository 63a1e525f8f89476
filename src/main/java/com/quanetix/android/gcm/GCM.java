/*
 * Sends the push token and the stored customer key as ck to the server's gcm/register path.
 */
package com.quanetix.android.gcm;

import android.content.Context;

import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class GCM {

	/**
	 * Registers the device's push token with the server for the stored customer key.
	 */
	public static void registerWithServer(Context context, String token) throws UnknownHostException {
		PropsLoader p = PropsLoader.getProperties(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("ck", p.getCustomerKey());
		params.put("token", token);
		// The server's answer is discarded, so the caller never learns whether the token was
		// accepted.
		HttpConnectivity.httpPost(p.getBaseUrl(context) + "gcm/register", params, 15000);
	}
}
