package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.R;

public class Testing {

	/**
	 * True only in builds made for testing, whose bool resource testing_app is true.
	 */
	public static boolean getIsTestingApp(Context context) {
		return context.getResources().getBoolean(R.bool.testing_app);
	}
}
