package com.quanetix.android.sync;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The onboarding (store) pages shown on the sync screen. A page ending on purchased hands its
 * ck (or null) to bundlePurchasedHandler as msg.obj; one ending on signedin messages
 * postSignInHandler.
 */
public class OnBoardingWebView extends AuthWebView {

	public enum SignInFlag { sign_in, google_purchased }

	public OnBoardingWebView(Activity activity, String url, final Handler postSignInHandler, final Handler bundlePurchasedHandler) {
		super(activity, url);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String page = uri.getLastPathSegment();
				if ("purchased".equals(page)) {
					bundlePurchasedHandler.sendMessage(bundlePurchasedHandler.obtainMessage(0, uri.getQueryParameter("ck")));
				} else if ("signedin".equals(page)) {
					postSignInHandler.sendEmptyMessage(0);
				} else {
					return false;
				}
				return true;
			}
		});
	}

	public void loadUrl(String url) {
		this.url = url;
		setWebViewVisibility(View.VISIBLE);
	}
}
