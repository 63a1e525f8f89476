package com.quanetix.android.sync;

/**
 * Cache of the group's settings; the sync only resets it, so that it is built anew from the new resources.
 */
public class UBGroupSettingsDB {

	private static UBGroupSettingsDB instance;

	public static synchronized void resetInstance() {
		instance = null;
	}
}
