package com.quanetix.android.medline;

/**
 * Cache of the user's For-You profile; the sync only resets it, so that it is built anew from the new resources.
 */
public class ForuProfile {

	private static ForuProfile instance;

	public static synchronized void resetInstance() {
		instance = null;
	}
}
