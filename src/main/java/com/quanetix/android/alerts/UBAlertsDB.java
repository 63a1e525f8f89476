package com.quanetix.android.alerts;

/**
 * Cache of the user's alerts; the sync only resets it, so that it is built anew from the new resources.
 */
public class UBAlertsDB {

	private static UBAlertsDB instance;

	public static synchronized void resetInstance() {
		instance = null;
	}
}
