/*
 * Drives SyncActivity under Robolectric against the stub AppServer, covering stored-key syncs, the
 * sign-in dialog, in-app purchase flows, onboarding, and the device checks for network and free
 * space. Each test sets a customer key or launch extras, starts the activity through launch, then
 * uses waitFor to pump the main looper until the screen, the server's records or the stored
 * properties show the expected state. A child sync's result is fed in by hand with receiveResult.
 * Links the WebView would follow are replayed through its client's shouldOverrideUrlLoading, with
 * redirectOf standing in for the page's form.
 */
package com.quanetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanetix.android.billing.InAppAction;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.KeepDB;
import com.quanetix.android.sync.KeepRec;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import server.AppServer;

public class SyncActivityTest extends AppTestBase {

	private SyncActivity launch(Intent intent) {
		// setup runs create, start and resume, so the sync or sign-in has already begun when this
		// returns; a null intent stands for a plain launch.
		return Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
	}

	private SyncActivity launchWithKey(String key) {
		// The key is stored before launch so the activity syncs with it instead of opening the
		// sign-in dialog.
		PropsLoader.getProperties(app).setCustomerKey(app, key);
		return launch(null);
	}

	/** The end of a successful sync: push token and account info sent. */
	private void waitForSyncEnd(String key) throws InterruptedException {
		// The push token and the account info can arrive after the activity finishes, so tests
		// wait for both before checking either.
		waitFor(() -> server.tokens.containsKey(key) && PropsLoader.getProperties(app).getProperty(Property.account_info, null) != null);
	}

	@Test
	public void syncWithStoredKeyInstallsTheResourcesAndFinishes() throws Exception {
		// A queued record lets the test confirm that a sync also sends usage records.
		new KeepDB().storeEntryInDB(app, new KeepRec("open_topic"), true);
		SyncActivity a = launchWithKey("AK-1001");
		waitFor(a::isFinishing);
		// Result code 1 with initial_syncing_done is what the activity hands back after a
		// successful first sync.
		assertEquals(1, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), false));
		String[] installed = ResourceDB.getInstance(app).getResourceNames();
		// Sorted so the check does not depend on the order in which ResourceDB lists names.
		Arrays.sort(installed);
		assertArrayEquals(new String[] { "dosing.txt", "formulary.txt" }, installed);
		assertEquals(Arrays.asList("open_topic"), server.keeps);
		assertTrue(new File(app.getFilesDir(), "profile.json").exists());
		PropsLoader p = PropsLoader.getProperties(app);
		// donesyncing set and syncing cleared mark the sync as ended in the stored properties.
		assertEquals("true", p.getProperty(Property.donesyncing, null));
		assertNull(p.getProperty(Property.syncing, null));
		waitForSyncEnd("AK-1001");
		assertTrue(PropsLoader.getProperties(app).getProperty(Property.account_info, null).contains("alice"));
	}

	@Test
	public void unknownKeyShowsTheServersMessage() throws Exception {
		TextView phase = launchWithKey("NO-SUCH").findViewById(R.id.sync_phase_text_view);
		// For a key it lacks, the server's profile route answers result 1 with this message, and
		// the activity shows that text as the phase.
		waitFor(() -> phase.getText().toString().equals("Unknown customer key"));
		// With code -1 and an empty message, the app falls back to its no-response string.
		assertEquals(app.getString(R.string.profile_no_response), Profile.getResultErrorMessage(app, -1, ""));
	}

	@Test
	public void resourceThatCantBeWrittenShowsTheError() throws Exception {
		// a file where the resources folder belongs
		assertTrue(new File(app.getFilesDir(), "resources").createNewFile());
		// BK-2002 has a resource to install, so writing it runs into the blocking file.
		SyncActivity a = launchWithKey("BK-2002");
		TextView phase = a.findViewById(R.id.sync_phase_text_view);
		waitFor(() -> phase.getText().toString().equals(app.getString(R.string.error_cant_create_files)));
		// The error keeps the screen open rather than finishing it.
		assertFalse(a.isFinishing());
	}

	private WebView signInWebView() throws InterruptedException {
		// The dialog is shown asynchronously, so its WebView is looked up only once a dialog
		// exists.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog().findViewById(R.id.wv);
	}

	private static void pressBack(Dialog dialog) {
		// A down followed by an up makes a full back press; idling the main looper runs whatever
		// the dialog posts in response.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent nextSync(SyncActivity a) {
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		// Each follow-up must be another SyncActivity started for a result.
		assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void signInStoresTheKeyAndReopensTheSync() throws Exception {
		SyncActivity a = launch(null);
		WebView wv = signInWebView();
		// Without a stored key, the dialog loads the server's sign-in page.
		assertEquals(base + "signin", shadowOf(wv).getLastLoadedUrl());
		// The plain password wonderland is refused and gives no redirect, while the form-encoded
		// wonder%26land decodes on the server to the password it accepts.
		assertNull(redirectOf(base + "signin", "user=alice&password=wonderland"));
		String signedIn = redirectOf(base + "signin", "user=alice&password=wonder%26land");
		// Handing the signedin redirect to the client stores its ck as the customer key and
		// returns true, so the WebView does not load that URL.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, signedIn));
		assertEquals("AK-1001", PropsLoader.getProperties(app).getCustomerKey());
		assertEquals("sign_in", PropsLoader.getProperties(app).getProperty(Property.sign_in_flag, null));
		Intent next = nextSync(a);
		// Simulates the started sync returning result 1 with initial_syncing_done; the first
		// activity then finishes and passes that flag on.
		shadowOf(a).receiveResult(next, 1, new Intent().putExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), true));
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), false));
		// the finishing screen starts no sync of its own
		for (int i = 0; i < 100; i++) {
			// Two seconds of idling gives any stray sync time to reach the server, which would
			// show up as a push token.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(server.tokens.isEmpty());
	}

	@Test
	public void backStepsBackInTheSignInPageThenCancels() throws Exception {
		SyncActivity a = launch(new Intent(app, SyncActivity.class).putExtra(UBActivity.IntentExtraField.can_restore.name(), true));
		WebView wv = signInWebView();
		// can_restore adds restore=true to the sign-in URL.
		assertEquals(base + "signin?restore=true", shadowOf(wv).getLastLoadedUrl());
		// Two history entries let the first back press step back within the page instead of
		// closing the dialog.
		shadowOf(wv).pushEntryToHistory(base + "signin?restore=true");
		shadowOf(wv).pushEntryToHistory(base + "signin");
		Dialog dialog = ShadowDialog.getLatestDialog();
		pressBack(dialog);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertFalse(a.isFinishing());
		pressBack(dialog);
		// The second press finishes the activity with result 1 and exit_app.
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().hasExtra(UBActivity.IntentExtraField.exit_app.name()));
	}

	@Test
	public void unpaidPurchaseShowsTheErrorAndCancelResets() throws Exception {
		SyncActivity a = launch(new Intent(app, SyncActivity.class).putExtra(UBActivity.IntentExtraField.iap_buy.name(), new InAppAction(base + "giaps?product=dosing.txt")));
		signInWebView();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("An error occurred while processing your purchase, please try again.", ShadowToast.getTextOfLatestToast());
		// The failed purchase leaves no customer key stored.
		assertNull(PropsLoader.getProperties(app).getCustomerKey());
		pressBack(ShadowDialog.getLatestDialog());
		// Backing out of the dialog after a failed purchase asks for reset_app.
		assertTrue(shadowOf(a).getResultIntent().hasExtra(UBActivity.IntentExtraField.reset_app.name()));
	}

	@Test
	public void paidPurchasePromotesTheKeyOnceAndReopensTheSync() throws Exception {
		// With paid set, giaps without a known ck creates a new account holding the product and
		// answers with that account's key.
		AppServer.paid = true;
		SyncActivity a = launch(new Intent(app, SyncActivity.class).putExtra(UBActivity.IntentExtraField.iap_buy.name(), new InAppAction(base + "giaps?product=dosing.txt")));
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		nextSync(a);
		PropsLoader p = PropsLoader.getProperties(app);
		String key = p.getCustomerKey();
		// The key the activity stored must belong to the new account.
		assertTrue(server.accounts.stream().anyMatch(account -> account[2].equals(key)));
		// After the purchase the preliminary key reads [LOADED], sign_in_flag is 1, and analytics
		// counts the app as full.
		assertEquals("[LOADED]", p.getPreliminaryCustomerKey());
		assertEquals("1", p.getProperty(Property.sign_in_flag, null));
		assertEquals("full", p.previewOrFullForAnalytics());
		p.setCustomerKey(app, "BK-2002");
		// With a key already stored, loadCustomerKeyIfNeeded returns that key for a null argument.
		assertEquals("BK-2002", SyncActivity.loadCustomerKeyIfNeeded(app, null));
	}

	@Test
	public void onboardingLoadsTheStoreThenSyncsThePurchase() throws Exception {
		// CK-3003 has no resources, so the profile answer carries a redirect to the store.
		SyncActivity a = launchWithKey("CK-3003");
		waitForSyncEnd("CK-3003");
		// The activity stays open on the store page, and the app adds ob=true to the server's
		// redirect.
		assertFalse(a.isFinishing());
		WebView wv = a.findViewById(R.id.wv);
		assertEquals(base + "store?ck=CK-3003&ob=true", shadowOf(wv).getLastLoadedUrl());

		// Clearing the token and account info makes the later waitForSyncEnd wait for the sync
		// after the purchase, not pass on the first sync's records.
		server.tokens.clear();
		PropsLoader.getProperties(app).remove(Property.account_info);
		PropsLoader.getProperties(app).save(app);
		AppServer.paid = true;
		// A GET to giaps with ck adds the product to that account and redirects to purchased with
		// the same ck.
		String purchased = redirectOf(base + "giaps?ck=CK-3003&product=formulary.txt", null);
		assertEquals(base + "purchased?ck=CK-3003", purchased);
		// Following the purchased link starts a sync that installs the bought file and finishes
		// with initial_syncing_done.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, purchased);
		waitFor(a::isFinishing);
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), false));
		assertTrue(new File(app.getFilesDir(), "resources/formulary.txt").exists());
		waitForSyncEnd("CK-3003");

		// A purchased link without ck gives this toast and removes ub.properties.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, base + "purchased");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("customer key is null, please sign in again", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(app.getFilesDir(), "ub.properties").exists());
	}

	@Test
	public void deviceChecks() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the activity shows the no_connection alert and leaves syncing
		// unset.
		shadowOf(cm).setActiveNetworkInfo(null);
		launchWithKey("AK-1001");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog noConnection = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_connection), shadowOf(noConnection).getMessage().toString());
		assertNull(PropsLoader.getProperties(app).getProperty(Property.syncing, null));

		shadowOf(cm).setActiveNetworkInfo(network);
		// Cutting free blocks from the 10000 set in startHost to 1000 makes the next launch show
		// the out-of-space alert instead.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 10000, 1000, 1000);
		ActivityController<SyncActivity> c = Robolectric.buildActivity(SyncActivity.class).setup();
		// Waits for a new alert, since the no-connection alert stays the latest until one appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != noConnection);
		AlertDialog noSpace = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sync_out_of_mem_msg), shadowOf(noSpace).getMessage().toString());

		// With syncing marked, pausing posts notification 12, whose intent carries
		// sync_notification, and resuming cancels it.
		PropsLoader.getProperties(app).setProperty(Property.syncing, "true");
		c.pause();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(12);
		assertEquals("Quanetix Update", shadowOf(n).getContentTitle());
		assertEquals(R.drawable.img_notification_sync, n.getSmallIcon().getResId());
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().hasExtra(UBActivity.IntentExtraField.sync_notification.name()));
		c.resume();
		assertNull(shadowOf(nm).getNotification(12));

		// Confirming the out-of-space alert finishes the activity with exit_app.
		noSpace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		assertTrue(shadowOf(c.get()).getResultIntent().hasExtra(UBActivity.IntentExtraField.exit_app.name()));
	}
}
