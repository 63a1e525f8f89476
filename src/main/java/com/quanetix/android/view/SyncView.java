/*
 * Drives the sync screen's views: the phase text, the progress bar, and an OnBoardingWebView made
 * on first use and laid out below the bar. bindToSyncService binds SyncService and starts a sync
 * once it connects. Progress messages move the bar and every other message is passed to the
 * caller's handler. unbind must follow with the same Context so the stored connection is released.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncService;

/**
 * The sync screen's parts: the phase text, the progress bar, and the web view that shows the
 * default page or the onboarding pages below them.
 */
public class SyncView {

	private final TextView phaseTV;
	private final ProgressBar progressBar;
	/**
	 * These go only to the web view made on the first setWebViewUrl; later calls keep that web
	 * view and its handlers.
	 */
	private final Handler postSignInHandler, bundlePurchasedHandler;
	/**
	 * This is null until the first URL is set, so back navigation does nothing before that.
	 */
	private OnBoardingWebView obwv = null;
	private ServiceConnection connection = null;

	public SyncView(TextView phaseTV, ProgressBar progressBar, Handler postSignInHandler, Handler bundlePurchasedHandler) {
		this.phaseTV = phaseTV;
		this.progressBar = progressBar;
		this.postSignInHandler = postSignInHandler;
		this.bundlePurchasedHandler = bundlePurchasedHandler;
	}

	public void setText(String text) {
		phaseTV.setText(text);
	}

	public void loadWebViewDefaultHTML(Activity activity) {
		setWebViewUrl(activity, "file:///android_asset/sync.html");
	}

	public void setWebViewUrl(Activity activity, String url) {
		// The web view is made and added once; later calls reuse it and only load the new URL.
		if (obwv == null) {
			obwv = new OnBoardingWebView(activity, url, postSignInHandler, bundlePurchasedHandler);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The progress bar's parent must be a RelativeLayout for the cast below, and BELOW
			// uses the bar's id sync_prog_bar to place the web view under it.
			lp.addRule(RelativeLayout.BELOW, R.id.sync_prog_bar);
			((RelativeLayout) progressBar.getParent()).addView(obwv.getView(), lp);
		}
		obwv.loadUrl(url);
	}

	public boolean goBackInWebView() {
		// This gives false when no web view exists yet, so the caller handles back itself.
		return obwv != null && obwv.goBackInWebView();
	}

	/**
	 * Binds the sync service and syncs; progress shows in the bar, and the last message (what=0)
	 * goes to handler.
	 */
	public void bindToSyncService(final Activity activity, final Profile profile, final String baseUrl, final Handler handler) {
		// A Handler made without a Looper takes the calling thread's, so this must run on a thread
		// with a Looper, such as the main thread, where the bar may be changed.
		final Handler progressHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					// The max is set before the progress so a new total isn't clamped by the old
					// max; for example (2,5) sets max 5 and then progress 2.
					progressBar.setMax(msg.arg2);
					progressBar.setProgress(msg.arg1);
				} else {
					// dispatchMessage runs the caller's handler at once on this thread instead of
					// posting the message again.
					handler.dispatchMessage(msg);
				}
				// Returning true keeps the Handler's own handleMessage from running.
				return true;
			}
		});
		connection = new ServiceConnection() {
			// Each time the service connects, a new sync starts with the given profile and base
			// URL.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				((SyncService.LocalBinder) service).getService().sync(profile, baseUrl, progressHandler);
			}

			// A lost connection is ignored, and the stored connection stays for unbind.
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// BIND_AUTO_CREATE starts the service if it isn't running, so no separate start call is
		// needed.
		activity.bindService(new Intent(activity, SyncService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void unbind(Context context) {
		// The null check makes a second unbind a no-op, since unbinding a connection that isn't
		// bound throws IllegalArgumentException.
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
	}
}
