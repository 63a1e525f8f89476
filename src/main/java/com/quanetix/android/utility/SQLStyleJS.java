package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;

public class SQLStyleJS {

	/**
	 * Deletes the private js/ folder and its files, so they are made anew from the new resources.
	 */
	public static void deleteJSDir(Context context) {
		deleteDir(new File(UBActivity.getAppPrivateDataDir(context) + "js/"));
	}

	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		dir.delete();
	}
}
