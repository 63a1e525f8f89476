/*
 * Checks app-level behavior under Robolectric, using the app and base URL that AppTestBase
 * provides. The tests cover the cookie handler staying installed once, an analytics event read
 * back from the log, reuse and replacement of the search fragment, the search history's trimming
 * and order, and AuthWebView's lazy loading, back button and log-email offer.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.search.SearchFragment;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.sync.AuthWebView;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Arrays;
import java.util.List;

public class AppTest extends AppTestBase {

	@Test
	public void startInstallsTheCookieHandlerOnce() {
		assertTrue(app instanceof UBAndroid);
		// This is compared by identity, so a second onCreate that installed any new manager would
		// fail the test.
		CookieHandler handler = CookieHandler.getDefault();
		assertTrue(handler instanceof CookieManager);
		new UBAndroid().onCreate();
		assertSame(handler, CookieHandler.getDefault());
	}

	@Test
	public void analyticsSendsOneEventNamedAfterTheView() {
		// With active_key, previewOrFullForAnalytics gives "full", which the previewOrFull=full
		// check below expects.
		PropsLoader.getProperties(app).setPreviewStatus(PropsLoader.PreviewStatus.active_key);
		// Clearing the log first means only this call's event is counted.
		ShadowLog.clear();
		((UBAndroid) app).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.topic_view, "", "home", "flu");
		List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
		assertEquals(1, events.size());
		String event = events.get(0).msg;
		assertTrue(event, event.startsWith("event topic_view "));
		// Each parameter is checked only for presence, not for its place in the event.
		for (String param : new String[] { "view=topic_view", "action=displayed", "screen=home", "label=flu", "previewOrFull=full" })
			assertTrue(event, event.contains(param));
	}

	@Test
	public void searchFragmentIsKeptOncePerManager() throws Exception {
		UBAndroid ub = (UBAndroid) app;
		FragmentManager mgr = new FragmentManager();
		// The saved state is set before the first add, and the test expects that add to apply it
		// to the fragment.
		ub.setSearchFragSavedState(new Fragment.SavedState(new Bundle()));
		SearchFragment sf = ub.addSearchFragment(1, mgr, null);
		// A second add with the same id and manager returns the same fragment, and its "flu"
		// suggestion is ignored.
		assertSame(sf, ub.addSearchFragment(1, mgr, "flu"));
		assertNotNull(savedState(sf));
		ub.removeSearchFragment(mgr);
		// After removal, the add makes a new fragment that carries the suggestion in its arguments
		// and has no saved state.
		SearchFragment suggested = ub.addSearchFragment(1, mgr, "flu");
		assertNotSame(sf, suggested);
		assertEquals("flu", suggested.getArguments().getString(SearchFragment.AUTO_SUGGEST));
		assertNull(savedState(suggested));
	}

	private static Object savedState(Fragment f) throws Exception {
		// This reads Fragment's private field by reflection, so it depends on that field name in
		// the library.
		java.lang.reflect.Field state = Fragment.class.getDeclaredField("savedFragmentState");
		state.setAccessible(true);
		return state.get(f);
	}

	@Test
	public void searchHistoryKeepsTrimmedTermsNewestFirst() throws Exception {
		// Resetting the instance first gives the test a fresh SearchHistoryDB.
		SearchHistoryDB.resetInstance();
		SearchHistoryDB db = SearchHistoryDB.getInstance(app);
		// " flu " is stored trimmed, so the later "flu" counts as the same term and the total
		// stays 2.
		assertTrue(db.addSearchTerm(" flu "));
		// The pauses keep the adds apart in time, so the re-added "flu" comes first in the
		// newest-first list.
		Thread.sleep(5);
		db.addSearchTerm("asthma");
		Thread.sleep(5);
		db.addSearchTerm("flu");
		// A null term is refused and reports false.
		assertFalse(db.addSearchTerm(null));
		assertEquals(2, db.getNumSearchTermsInDB());
		assertEquals(Arrays.asList("flu", "asthma"), db.getSearchTerms());
		assertTrue(db.deleteTableContents());
		assertEquals(0, db.getNumSearchTermsInDB());
	}

	@Test
	public void authWebViewLoadsWhenVisibleStepsBackAndOffersTheLog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AuthWebView awv = new AuthWebView(activity, base + "signin");
		WebView wv = awv.getView().findViewById(R.id.wv);
		// Nothing is loaded until the view is made visible.
		assertNull(shadowOf(wv).getLastLoadedUrl());
		awv.setWebViewVisibility(View.VISIBLE);
		assertEquals(base + "signin", shadowOf(wv).getLastLoadedUrl());

		View back = awv.getView().findViewById(R.id.back_button_iv);
		// With only one history entry, finishing the load leaves the back button hidden.
		shadowOf(wv).pushEntryToHistory(base + "signin");
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(View.GONE, back.getVisibility());
		// A second entry makes going back possible, so the button shows.
		shadowOf(wv).pushEntryToHistory(base + "store");
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(View.VISIBLE, back.getVisibility());
		// Going back to the first entry hides the button again, and with nothing left before it
		// goBackInWebView gives false.
		back.performClick();
		assertEquals(View.GONE, back.getVisibility());
		assertFalse(awv.goBackInWebView());

		// This line goes into the ub-bil log file that the banner's dialog offers to email.
		Logr.i("ub-bil", "purchase posted");
		awv.getView().findViewById(R.id.banner_iv).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The version text follows getDisplayBuildString's format: versionName 1.0 and build 574.
		assertEquals("App version: 1.0 (574). Email log for ub-bil?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chooser doesn't start within the click itself, so the test polls until an activity
		// is started.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The body holds the logged line with the newline that Logr appends.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("purchase posted\n"));
	}
}
