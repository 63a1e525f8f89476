/*
 * Lazily lists the file names in the private resources/ folder once, when the shared instance is
 * first created. The list is not refreshed until resetInstance drops the instance, as
 * recheckResources does after a sync has written files there.
 */
package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;

/**
 * The installed resources: the files in the private resources/ folder, read once per instance.
 */
public class ResourceDB {

	private static ResourceDB instance;
	private final String[] resourceNames;

	private ResourceDB(Context context) {
		String[] names = new File(UBActivity.getAppPrivateDataDir(context) + "resources/").list();
		// list() gives null when the folder is missing or is not a directory, so this becomes an
		// empty array and callers never get null.
		resourceNames = (names == null) ? new String[0] : names;
	}

	public static synchronized ResourceDB getInstance(Context context) {
		if (instance == null)
			instance = new ResourceDB(context);
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	public String[] getResourceNames() {
		// This returns the held array itself, not a copy.
		return resourceNames;
	}
}
