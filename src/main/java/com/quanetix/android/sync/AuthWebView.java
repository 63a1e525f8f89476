/*
 * Builds a page view with a progress wheel, a back button and a banner from an inflated layout,
 * and loads a given URL into its WebView when told it is visible. The constructor configures the
 * WebView and wires the listeners. Once setWebViewVisibility starts a load, the chrome client
 * hides the wheel and shows the back button as pages finish. goBackInWebView steps back through
 * history and hides the button again at the first page. Tapping the banner offers to email a
 * stored log, and callers embed the layout returned by getView.
 */
package com.quanetix.android.sync;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.utility.Logr;

import java.util.ArrayList;

public class AuthWebView  {

	public final static String TAG = "Ub_SignInWV";

	protected RelativeLayout 	rl, pbrl;
	protected WebView 			wv;
	protected String			url;
	protected boolean 			ignorePrevUrlCheck = false;
	protected String 			prevUrl = null;
	protected boolean			gotInAppActions = false;
	protected int				inAppActionsResultCode;
	/**
	 * getInAppActions returns this list itself, so callers see and can change the same instance.
	 */
	protected ArrayList<InAppAction> inAppActions = new ArrayList<InAppAction>();

	@SuppressWarnings("deprecation")
	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled", "NewApi" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public AuthWebView(final Activity activity, final String url) {
		this.url = url;

		// Inflation is tried twice; if both tries fail the constructor returns early with rl and
		// wv still null, so getView returns null and the other methods throw NullPointerException.
		try {
			rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
		}
		catch (InflateException e) {
			try {rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);}
			catch (InflateException e1) {
				return;
			}
		}
		pbrl = rl.findViewById(R.id.progress_wheel_rl);
		wv = rl.findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		// The autoplay setting is only applied from API 17, the level at which this setter is
		// available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		wv.getSettings().setSaveFormData(false);
		wv.getSettings().setAllowFileAccess(true);
		ImageView backButton = rl.findViewById(R.id.back_button_iv);
		// Hidden at first because a freshly loaded WebView has no history to go back to.
		backButton.setVisibility(View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { goBackInWebView(); }
		});
		// The wheel shows while a page loads. A loaded page shows the back button when there is
		// history to go back to.
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Any progress below 100 keeps the wheel showing; for example, 40 shows it and 100
				// hides it.
				pbrl.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
				if (progress == 100 && view.canGoBack()) backButton.setVisibility(View.VISIBLE);
			}
		});

		// tapping the banner offers to email the billing log
		ImageView bannerIV = rl.findViewById(R.id.banner_iv);
		bannerIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity == null) return;
				try {
					final String billingLogStr = Logr.getStringFromFile("ub-bil");
					Handler emailLogHandler = null;
					// When no log text is read, the dialog is still shown but gets a null handler
					// for its option.
					if (billingLogStr != null)
						emailLogHandler = new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								String subject = activity.getPackageName() + " ub-bil log";
								UBActivity.sendEmail(activity, "", subject, billingLogStr, null);
								return false;
							}
						});
					UBActivity.showMessageDialogCancelAndOption(activity, "App version: " + UBActivity.getDisplayBuildString(activity) + ". Email log for ub-bil?", "Email log", emailLogHandler, null);
				}catch (Exception e){
					Log.e("ub-bil", "bannerIV click error: " + e.toString());
				}
			}
		});
	}

	public RelativeLayout getView() {return rl;}

	@SuppressWarnings("deprecation")
	public void setWebViewVisibility(int visibility) {

		// Only VISIBLE has an effect, and each such call reloads the URL from the start; other
		// values leave the view untouched.
		if(visibility == WebView.VISIBLE)
			wv.loadUrl(url);
	}

	public boolean goBackInWebView() {

		// Returns false when there is no history, letting the caller handle the back action
		// instead.
		if(wv.canGoBack()) {
			wv.goBack();
			// After stepping back, the button is hidden if no further history remains.
			if(!wv.canGoBack()) rl.findViewById(R.id.back_button_iv).setVisibility(View.GONE);
			return true;
		}
		else return false;
	}

	public int getInAppActionsResultCode() {return inAppActionsResultCode;}

	public ArrayList<InAppAction> getInAppActions() {return inAppActions;}



}
