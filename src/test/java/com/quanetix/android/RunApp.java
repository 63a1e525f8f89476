package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.resource.ResourceDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The start: launches the app as Android would (UBAndroid from the manifest, then SyncActivity)
 * against the stub server, and does what the WebView would with the sign-in form, for the
 * account given as -Duser and -Dpassword. Not a test; see the README.
 */
public class RunApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		System.out.println("App: " + app.getClass().getName() + ", server: " + base);
		SyncActivity first = Robolectric.buildActivity(SyncActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView wv = dialog.findViewById(R.id.wv);
		System.out.println("Screen: sign-in dialog showing " + shadowOf(wv).getLastLoadedUrl());

		String form = "user=" + URLEncoder.encode(System.getProperty("user", ""), "UTF-8")
				+ "&password=" + URLEncoder.encode(System.getProperty("password", ""), "UTF-8");
		String signedIn = redirectOf(base + "signin", form);
		if (signedIn == null) {
			System.out.println("Sign-in refused: the sign-in form stays, dialog showing: " + dialog.isShowing());
			return;
		}
		System.out.println("Sign-in page ends on " + signedIn);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, signedIn);

		Intent next = shadowOf(first).getNextStartedActivityForResult().intent;
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, next).setup().get();
		TextView phase = sync.findViewById(R.id.sync_phase_text_view);
		waitFor(() -> sync.isFinishing() || phase.length() > 0);
		ProgressBar bar = sync.findViewById(R.id.sync_prog_bar);
		System.out.println("Screen: sync, phase text: '" + phase.getText() + "', progress " + bar.getProgress() + "/" + bar.getMax() + ", finishing: " + sync.isFinishing());
		if (!sync.isFinishing()) return;
		// the push token is the sync's last call to the server
		waitFor(() -> server.tokens.size() > 0);
		shadowOf(first).receiveResult(next, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
		System.out.println("Result: " + shadowOf(first).getResultCode() + " " + shadowOf(first).getResultIntent().getExtras());
		System.out.println("Resources installed in " + app.getFilesDir() + "/resources: "
				+ Arrays.toString(ResourceDB.getInstance(app).getResourceNames()));
	}
}
