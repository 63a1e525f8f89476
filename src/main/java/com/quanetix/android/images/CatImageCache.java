package com.quanetix.android.images;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The categories' images by name, one cache for the process; a sync clears it.
 */
public class CatImageCache extends HashMap<String, Bitmap> {

	private static final CatImageCache catImageCache = new CatImageCache();

	public static CatImageCache getCatImageCache() {
		return catImageCache;
	}
}
