package com.quanetix.android.category;

/**
 * Cache of the resources' categories; the sync only resets it, so that it is built anew from the new resources.
 */
public class CategoriesDB {

	private static CategoriesDB instance;

	public static synchronized void resetInstance() {
		instance = null;
	}
}
