/*
 * Watches the sign-in page's navigation and lets the WebView load every URL itself except one
 * whose last path segment is signedin. On that page it records the sign-in flag, stores the ck
 * query parameter as the customer key and opens the sync screen, which then runs with the new key.
 */
package com.quanetix.android.sync;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

/**
 * The server's sign-in page. Its last page, signedin?ck=KEY, stores the key and reopens the sync.
 */
public class SignInWebView extends AuthWebView {

	public SignInWebView(final Activity activity, String url) {
		super(activity, url);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Returning false hands every other URL back to the WebView to load normally.
				if (!"signedin".equals(uri.getLastPathSegment())) return false;
				Logr.i("ub-bil", "SignInWebView, signed in: " + url);
				PropsLoader p = PropsLoader.getProperties(activity);
				// The flag is set before setCustomerKey because only that call saves, so the flag
				// goes into the file in the same write.
				p.setProperty(PropsLoader.Property.sign_in_flag, OnBoardingWebView.SignInFlag.sign_in + "");
				p.setCustomerKey(activity, uri.getQueryParameter("ck"));
				// The sync screen opens only after the key is saved, so it reads the new key.
				UBActivity.openSyncActivity(activity);
				return true;
			}
		});
	}
}
