/*
 * Loads badge.properties from the private data dir into a shared Properties instance on first
 * request, and keeps it until resetInstance drops it.
 */
package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The badges' own settings file, badge.properties in the private data dir, loaded once per instance.
 */
public class BadgePropsLoader extends Properties {

	private static BadgePropsLoader instance;

	/**
	 * Being synchronized, the first load happens only once even when threads call this together.
	 */
	public static synchronized BadgePropsLoader getProperties(Context context) {
		if (instance == null) {
			instance = new BadgePropsLoader();
			try (FileInputStream in = new FileInputStream(UBActivity.getAppPrivateDataDir(context) + "badge.properties")) {
				instance.load(in);
			} catch (IOException e) {
				// A missing or unreadable file leaves an empty instance that is kept, so a file
				// that appears later is read only after resetInstance.
				Logr.i("UB_BadgePropsLoader", "no badge properties loaded: " + e);
			}
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}
}
