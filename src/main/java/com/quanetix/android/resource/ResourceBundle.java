package com.quanetix.android.resource;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * A resource's images are cached here, shared by all resources; a sync clears them.
 */
public class ResourceBundle {

	private static final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	public static synchronized void clearImageCache() {
		imageCache.clear();
	}
}
