package com.quanetix.android.sync;

/**
 * Cache of the user's synced favorites; the sync only resets it, so that it is built anew from the new resources.
 */
public class SyncFavorites {

	private static SyncFavorites instance;

	public static synchronized void resetInstance() {
		instance = null;
	}
}
