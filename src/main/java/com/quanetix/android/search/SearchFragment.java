package com.quanetix.android.search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The search screen's fragment; its auto-suggest, if any, travels in its arguments.
 */
public class SearchFragment extends Fragment {
	public static final String AUTO_SUGGEST = "autoSuggest";

	public static SearchFragment newInstance(String autoSuggest) {
		SearchFragment sf = new SearchFragment();
		Bundle args = new Bundle();
		args.putString(AUTO_SUGGEST, autoSuggest);
		sf.setArguments(args);
		return sf;
	}
}
