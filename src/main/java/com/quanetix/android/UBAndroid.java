/*
 * Application object for the process: on creation it installs a default cookie manager that
 * accepts all cookies. It also creates one shared FirebaseAnalytics instance on first use and logs
 * analytics events with view, action, screen, label and preview-or-full parameters. Finally, it
 * adds or removes the single search fragment found by a fixed tag, restoring its saved state when
 * appropriate.
 */
package com.quanetix.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetix.android.search.SearchFragment;
import com.quanetix.android.utility.PropsLoader;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class UBAndroid extends Application {
	public static final int BUILD_NUM = 574;
	public final static String TAG = "GoogleAnalytics";
	private static FirebaseAnalytics firebaseAnalytics = null;
	
	private static CookieManager cookieManager = null;
	
	public final String SEARCH_FRAG_TAG = "search_fragment_tag";
	private Fragment.SavedState searchFragSavedState = null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The static guard installs the default CookieHandler at most once per process. Passing a
		// null store makes CookieManager use its in-memory store.
		if (cookieManager == null) {
			CookieHandler.setDefault( cookieManager = new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );
		}
	}
	
	/**
	 * Created on the first call and reused on later ones, whatever context is passed then.
	 */
	public static FirebaseAnalytics getFirebaseAnalytics(Context context) {
		if (firebaseAnalytics == null) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
		return firebaseAnalytics;
	}



	/**
	 * The constant's name becomes the Firebase event name in logFirebaseAnalyticsEvent.
	 */
	public enum AnalyticsView {
		 alertcenter_view,
		 alertdismissal,
		 alerttapped,
		 app_skills,
		 calc_btn,
		 category_view,
		 drugeffects_view,
		 druginteractions_view,
		 drugselection_view,
		 favorite_btn,
		 favorites_view,
		 foryou_view,
		 glimpse_view,
		 grasp_cardfromrecord,
		 grasp_channelclick,
		 grasp_createdeck,
		 grasp_createprofile,
		 grasp_deckinfo,
		 grasp_finddeck,
		 grasp_study,
		 grasp_view,
		 home_btn,
		 home_view,
		 iap_button,
		 iap_trial,
		 iap_view,
		 in_app_billing,
		 index_btn,
		 index_view,
		 journals_view,
		 medline_view,
		 medline_share,
		 note_created,
		 notes_view,
		 ob_slide,
		 recents_view,
		 review_prompt,
		 review_prompt_ask,
		 search_fulltext,
		 search_index,
		 section_btn,
		 settings,
		 topic_view,
		 xlinks_btn,
		 your_account
	};
	
	/**
	 * Only displayed is referenced here, as the default action.
	 */
	public enum AnalyticsAction {
		displayed,
		update, 
		support,
		feedback, 
		rate_app, 
		about_us, 
		mobile_subs, 
		all_apps
	};
	
	public void logFirebaseAnalyticsEvent(AnalyticsView view, String action, String screen, String label) {
		Context context = getApplicationContext();
		PropsLoader propsLoader = PropsLoader.getProperties(context);

		String f_view = view.name();
		// an empty action is logged as "displayed"
		String f_action = (action.equals("")) ? AnalyticsAction.displayed.name() : action;

		// Comes from the stored properties, so each event carries the current preview or full
		// state.
		String f_previewOrFull = propsLoader.previewOrFullForAnalytics();

		String message = "FB Analytics for view->[" + f_view + "] action->[" + f_action + "] screen->[" + screen + "] label->[" + label + "] previewOrFull->[" + f_previewOrFull + "]"; 
		Log.i(TAG, message);

		//set up parameters for calling Firebase post
		Bundle params = new Bundle();
		params.putString("view", f_view);
		params.putString("action", f_action);  
		params.putString("screen", screen); 
		params.putString("label", label);
		params.putString("previewOrFull", f_previewOrFull);

		FirebaseAnalytics fa = getFirebaseAnalytics(context);
		// The event is named after the view; action, screen, label and previewOrFull go in as
		// string parameters.
		fa.logEvent(f_view, params);

	}

	public void setSearchFragSavedState(Fragment.SavedState savedState) {
		searchFragSavedState = savedState;
	}
	
	/**
	 * Returns the fragment already under the tag if there is one; otherwise it creates and adds
	 * one. Saved state is applied only when autoSuggest is null: "asp" starts a fresh search,
	 * while null with stored state restores the previous one.
	 */
	public SearchFragment addSearchFragment(int containerID, FragmentManager mgr, String autoSuggest) {
		Fragment f = mgr.findFragmentByTag(SEARCH_FRAG_TAG);
		
		SearchFragment sf;
		
		if (f == null) {
			sf = SearchFragment.newInstance(autoSuggest);

			if (searchFragSavedState != null && autoSuggest == null) {
				sf.setInitialSavedState(searchFragSavedState);
			}
			mgr.beginTransaction().add(containerID, sf, SEARCH_FRAG_TAG).commit();
		} else {
			sf = (SearchFragment)f;
		}
		
		return sf;
	}
	
	/**
	 * Does nothing when no fragment holds the tag.
	 */
	public void removeSearchFragment(FragmentManager mgr) {
		Fragment f = mgr.findFragmentByTag(SEARCH_FRAG_TAG);
		if (f != null) {
			mgr.beginTransaction().remove(f).commit();
		}
	}
	
}
