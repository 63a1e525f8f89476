package com.quanetix.android.sync;

/**
 * Cache of the user's settings; the sync only resets it, so that it is built anew from the new resources.
 */
public class UBUserSettingsDB {

	private static UBUserSettingsDB instance;

	public static synchronized void resetInstance() {
		instance = null;
	}
}
