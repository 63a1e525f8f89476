/*
 * Posts the customer key and the device's ANDROID_ID to the server's profile path and parses the
 * JSON reply into result, redirect, account-in-use flag and resource names. getProfileDataFromWeb
 * must run before the getters or saveProfileString mean anything; until then they return the field
 * defaults. Any failure is only logged and leaves each field that wasn't reached at its default.
 * SyncService goes on to download resources only when getResult is 0.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.provider.Settings;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account's profile as the server answers it for a customer key: result (0 is OK), message,
 * the subscribed resources, and a redirect for accounts that still have to choose a product.
 */
public class Profile {
	public static final String TAG = "UB_Profile";

	private final String customerKey;
	/**
	 * This stays -1 when the fetch or parse fails, and since it is not 0, SyncService then reports
	 * fail_null_profile.
	 */
	private int result = -1;
	/**
	 * The raw reply is stored before parsing, so even a reply that isn't JSON stays available to
	 * getResponse and saveProfileString.
	 */
	private String response = "";
	private String redirectURL = null;
	private boolean accountInUseRedirect = false;
	private final List<String> resources = new ArrayList<String>();

	public Profile(Context context, String customerKey) {
		this.customerKey = customerKey;
	}

	public void getProfileDataFromWeb(Context context, String baseUrl) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ck", customerKey);
		params.put("id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		try {
			response = HttpConnectivity.httpPost(baseUrl + "profile", params, 15000);
			JSONObject json = new JSONObject(response);
			result = json.getInt("result");
			// optString with a null fallback gives null when the reply has no redirect.
			redirectURL = json.optString("redirect", null);
			// This is false when the reply has no account_in_use field.
			accountInUseRedirect = json.optBoolean("account_in_use");
			JSONArray names = json.optJSONArray("resources");
			// With no resources array the loop runs zero times; if an exception comes partway
			// through, the names added before it remain.
			for (int i = 0; names != null && i < names.length(); i++)
				resources.add(names.getString(i));
		} catch (Exception e) {
			Logr.e(TAG, "getProfileDataFromWeb: " + e);
		}
	}

	public String getCustomerKey() { return customerKey; }

	public int getResult() { return result; }

	public String getResponse() { return response; }

	public String getRedirectURL() { return redirectURL; }

	public boolean isAccountInUseRedirect() { return accountInUseRedirect; }

	public List<String> getResources() { return resources; }

	public void saveProfileString(Context context) {
		// profile.json is overwritten each time; after a failed fetch the response is "", so an
		// empty file is written.
		try (FileOutputStream os = new FileOutputStream(UBActivity.getAppPrivateDataDir(context) + "profile.json")) {
			os.write(response.getBytes("UTF-8"));
		} catch (Exception e) {
			Logr.e(TAG, "saveProfileString: " + e);
		}
	}

	/**
	 * The server's message, or profile_no_response when the server gave none.
	 */
	public static String getResultErrorMessage(Context context, int result, String response) {
		try {
			// Any failure, whether an empty response, non-JSON text or a missing message field,
			// falls through to the profile_no_response string.
			return new JSONObject(response).getString("message");
		} catch (Exception e) {
			return context.getString(R.string.profile_no_response);
		}
	}
}
