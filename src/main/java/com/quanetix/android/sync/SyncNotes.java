package com.quanetix.android.sync;

/**
 * Cache of the user's synced notes; the sync only resets it, so that it is built anew from the new resources.
 */
public class SyncNotes {

	private static SyncNotes instance;

	public static synchronized void resetInstance() {
		instance = null;
	}
}
