package com.quanetix.android.images;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.SQLStyleJS;

import java.io.File;

public class BundleImage {

	/**
	 * Deletes the private images/ folder and its files, so they are made anew from the new resources.
	 */
	public static void deleteImagesDir(Context context) {
		SQLStyleJS.deleteDir(new File(UBActivity.getAppPrivateDataDir(context) + "images/"));
	}
}
