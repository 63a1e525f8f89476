package com.quanetix.android;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Only the action bar helpers that the sync screen uses; not a screen of its own here.
 */
public class MainActivity extends UBActivity {

	public static void setupTabletActionBar(Activity activity, String title, boolean showTitle) {
		ActionBar ab = activity.getActionBar();
		ab.setDisplayShowTitleEnabled(showTitle);
		ab.setTitle((title == null) ? activity.getString(R.string.app_name) : title);
	}

	public static void setupPhoneActionBar(Activity activity) {
		activity.getActionBar().setTitle(R.string.app_name);
	}
}
