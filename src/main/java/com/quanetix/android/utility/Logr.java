package com.quanetix.android.utility;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Logs like Log, and appends each line to <tag>.log in java.io.tmpdir so that a log can be sent on.
 */
public class Logr {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		append(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		append(tag, msg);
	}

	private static File getFile(String tag) {
		return new File(System.getProperty("java.io.tmpdir"), tag + ".log");
	}

	private static synchronized void append(String tag, String msg) {
		try (FileWriter w = new FileWriter(getFile(tag), true)) {
			w.write(msg + "\n");
		} catch (IOException e) {
			Log.e(tag, "can't append to the log file: " + e);
		}
	}

	/**
	 * The tag's log file, or null when there is none.
	 */
	public static String getStringFromFile(String tag) {
		try {
			return new String(Files.readAllBytes(getFile(tag).toPath()), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
