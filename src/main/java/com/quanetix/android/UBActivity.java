/*
 * Gives the app's screens a shared base that records at creation whether the device counts as a
 * tablet, plus static helpers they call directly. The helpers check connectivity, show dialogs
 * that report taps to the caller's Handler as an empty message with what=0, post notifications
 * that reopen the posting activity, open SyncActivity with optional extras and refetch the account
 * info into PropsLoader. tabMode is the only shared state: it is static, so every subclass's
 * onCreate overwrites it for all screens.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the intent extras they pass each other and the static helpers they share.
 */
public class UBActivity extends Activity {
	public static final String TAG = "UB_UBActivity";

	/**
	 * Each constant's name() is used as the extra's key, and openSyncActivity writes show_init,
	 * can_restore and iap_buy, so renaming a constant changes the key that the receiving screen
	 * must read.
	 */
	public enum IntentExtraField { show_init, can_restore, iap_buy, sync_notification, initial_syncing_done, exit_app, reset_app }

	/**
	 * This stays false until some subclass has run onCreate, so getTabMode called before any
	 * screen exists reports phone mode.
	 */
	private static boolean tabMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// smallestScreenWidthDp is the smaller screen side, so rotating the device doesn't flip
		// the mode; for example, 600 gives true and 599 gives false.
		tabMode = getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean getTabMode() {
		return tabMode;
	}

	/**
	 * The type of the active network, or -1 when there is none or it is not connected.
	 */
	public static int getConnectionType(Context c) {
		NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// For a connected network this returns a ConnectivityManager type constant; callers test
		// for -1 to detect no connection.
		return (ni == null || !ni.isConnected()) ? -1 : ni.getType();
	}

	public static AlertDialog getNoConnectionDialog(Context c) {
		// The OK button has no listener, so tapping it only dismisses the dialog.
		return new AlertDialog.Builder(c).setMessage(R.string.no_connection).setPositiveButton(android.R.string.ok, null).create();
	}

	public static void showMessageDialog(Context c, String msg, final Handler handler) {
		new AlertDialog.Builder(c).setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			// handler must not be null; only the OK button messages it, so dismissing the dialog
			// another way sends nothing.
			@Override
			public void onClick(DialogInterface dialog, int which) { handler.sendEmptyMessage(0); }
		}).show();
	}

	public static void showMessageDialogCancelAndOption(Context c, String msg, String option, final Handler optionHandler, final Handler cancelHandler) {
		new AlertDialog.Builder(c).setMessage(msg).setPositiveButton(option, new DialogInterface.OnClickListener() {
			// Both handlers may be null, and both send the same what=0, so callers tell the choice
			// apart only by which handler gets the message.
			@Override
			public void onClick(DialogInterface dialog, int which) { if (optionHandler != null) optionHandler.sendEmptyMessage(0); }
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { if (cancelHandler != null) cancelHandler.sendEmptyMessage(0); }
		}).show();
	}

	/**
	 * Tapping the notification reopens the context's activity with extraField as an extra.
	 */
	@SuppressWarnings("deprecation")
	public static void sendNotif(Context c, int id, int icon, String title, String body, String extraField, boolean ongoing) {
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		// The channel is created on every call, using TAG as its id; creating a channel whose id
		// already exists doesn't add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(TAG, c.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			b = new Notification.Builder(c, TAG);
		} else {
			b = new Notification.Builder(c);
		}
		// The extra's key and value are both extraField, so the reopened activity only needs to
		// test whether the key is present.
		Intent intent = new Intent(c, c.getClass()).putExtra(extraField, extraField);
		// id is the request code, so each notification id keeps its own PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
		PendingIntent pi = PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Notifying again with the same id replaces the notification already shown instead of
		// adding another.
		nm.notify(id, b.setSmallIcon(icon).setContentTitle(title).setContentText(body).setOngoing(ongoing).setContentIntent(pi).build());
	}

	public static void openSyncActivity(Activity a) {
		openSyncActivity(a, false, false, null);
	}

	/**
	 * Each extra is added only when set, so SyncActivity must treat a missing extra as false or no
	 * purchase; the result comes back with request code 0.
	 */
	public static void openSyncActivity(Activity a, boolean showInit, boolean canRestore, InAppAction iaa) {
		Intent intent = new Intent(a, SyncActivity.class);
		if (showInit) intent.putExtra(IntentExtraField.show_init.name(), true);
		if (canRestore) intent.putExtra(IntentExtraField.can_restore.name(), true);
		if (iaa != null) intent.putExtra(IntentExtraField.iap_buy.name(), iaa);
		a.startActivityForResult(intent, 0);
	}

	public static void recheckResources(Activity a) {
		// Dropping the instance first makes the getInstance call rescan the resources/ folder at
		// once, for example after a sync has written new files there.
		ResourceDB.resetInstance();
		ResourceDB.getInstance(a);
	}

	/**
	 * Fetches the account info on a thread, stores it as the account_info property and then messages
	 * the handler, when there is one.
	 */
	public static void updateAccountInfo(final Context c, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PropsLoader p = PropsLoader.getProperties(c);
				Map<String, String> params = new HashMap<String, String>();
				// The stored customer key is sent as ck for the account call.
				params.put("ck", p.getCustomerKey());
				try {
					// account_info is replaced and saved only when the post returns without
					// throwing; on an exception the old value stays and the error is only logged.
					p.setProperty(PropsLoader.Property.account_info, HttpConnectivity.httpPost(p.getBaseUrl(c) + "account", params, 15000));
					p.save(c);
				} catch (Exception e) {
					Logr.e(TAG, "updateAccountInfo: " + e);
				}
				// The handler gets what=0 on success and on failure alike, so it can't tell the
				// two apart and should reread account_info.
				if (handler != null) handler.sendEmptyMessage(0);
			}
		}).start();
	}

	public static String getAppPrivateDataDir(Context c) {
		// The trailing slash lets callers append names directly, as in "resources/" or
		// "profile.json".
		return c.getFilesDir() + "/";
	}

	public static void sendEmail(Activity a, String to, String subject, String body, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) intent.putExtra(Intent.EXTRA_STREAM, attachment);
		a.startActivity(Intent.createChooser(intent, subject));
	}

	public static String getDisplayBuildString(Context c) {
		try {
			// For example, versionName 1.0 with BUILD_NUM 574 gives "1.0 (574)".
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName + " (" + UBAndroid.BUILD_NUM + ")";
		} catch (PackageManager.NameNotFoundException e) {
			// When the package can't be found, only the build number in parentheses is returned.
			return "(" + UBAndroid.BUILD_NUM + ")";
		}
	}
}
