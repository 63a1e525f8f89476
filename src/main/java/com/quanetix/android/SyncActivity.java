/*
 * Runs the screen that checks preconditions, loads the user's profile and starts the subscription
 * sync. onCreate reads the launch flags and builds a SyncView with two continuation handlers.
 * setUpSync then checks the network and free storage on a worker thread and posts a code to a
 * main-thread handler, which shows an error, shows the sign-in dialog or calls startSync.
 * startSync starts SyncService, sets the syncing property and binds the view to the service. The
 * bind callback clears that property and, on success, resets many cached singletons and finishes
 * with initial_syncing_done. Background threads assign the shared profile field before they post,
 * and startSync needs it set.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SQLStyleJS;
import com.quanetix.android.utility.Testing;
import com.quanetix.android.view.SyncView;

import java.io.File;

public class SyncActivity extends UBActivity {
	public static final String TAG = "UB_SyncActivity";
	
	/**
	 * Set by onPause while the syncing property is "true" and cleared by onResume; while it is
	 * set, onActivityResult does not run setUpSync again.
	 */
	private boolean leftTheAppDuringSync = false;
	
	private RelativeLayout syncRL;
	private SyncView syncView;
	private String servletMsg = null;
	/**
	 * True when the launching intent carries show_init with any non-null value; it forces the
	 * sign-in dialog even when a customer key is stored.
	 */
	private boolean showInitialDialog = false;
	private boolean canRestore = false; 
	/**
	 * Purchase action from the iap_buy extra; it is passed to CentralsSignIn and decides whether
	 * cancelling the dialog returns reset_app or exit_app.
	 */
	private InAppAction iaa = null;
	/**
	 * Assigned on worker threads, then read on the main thread once the posted message arrives.
	 */
	private Profile profile = null;
	private Dialog initialDialog = null;
	private SignInWebView siwv = null;
	private CentralsSignIn csi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Only the presence of the extra matters, not its value.
			showInitialDialog = b.get(IntentExtraField.show_init.name()) != null;
			canRestore = b.get(IntentExtraField.can_restore.name()) != null;
			iaa = b.getParcelable(IntentExtraField.iap_buy.name());
		}
		Logr.i("ub-bil", "SyncActivity onCreate, showInitialDialog: " + showInitialDialog + ", canRestore: " + canRestore + ", iaa url: " + ((iaa==null) ? "null iaa" : iaa.getUrl()));

		if (! UBActivity.getTabMode()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		syncRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.sync_view_rl, null);
		setContentView(syncRL);

		// Given to SyncView; it only logs the current profile's redirect URL and returns false.
		Handler postSignInHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				Logr.i(TAG, "SyncActivity, SyncView continuation handler");
				if (profile != null) {
					String redirectMsg = profile.getRedirectURL();
					Logr.i(TAG, "SyncActivity, SyncView postThreadHandler, redirectURL: " + ((redirectMsg == null) ? "is null" : redirectMsg));
					if (redirectMsg != null && redirectMsg.length() > 0) {
						
						
					}
				}
				return false;
			}

		});

		// Given to SyncView with a customer key in msg.obj. A null key deletes the properties file
		// so the user must sign in again. Otherwise the profile is fetched on a worker thread and
		// sync starts back on this thread.
		Handler bundlePurchasedContinuationHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				final SyncActivity activity = SyncActivity.this;
				if (activity == null) {
					return false;
				}
				String custKey = (String)msg.obj;

				if (custKey == null) {
					Toast.makeText(activity, "customer key is null, please sign in again", Toast.LENGTH_SHORT).show();
					PropsLoader p = PropsLoader.getProperties(activity);
					p.deletePropertiesFile(activity);
				} else {
					// Created on the main thread, so startSync runs there, and only after the
					// worker has assigned profile.
					Handler postThreadHandler = new Handler(new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							startSync();
							return false;
						}

					});
					
					new Thread(new Runnable() {

						@Override
						public void run() {
							SyncActivity activity = SyncActivity.this;
							if (activity == null) {
								return;
							}
							PropsLoader p = PropsLoader.getProperties(activity);
							profile = new Profile(activity, custKey);
							// Network fetch, which is why it runs on this worker thread and not
							// the UI thread.
							profile.getProfileDataFromWeb(activity, p.getBaseUrl(activity));
							postThreadHandler.sendEmptyMessage(0);
						}

					}).start();

				}
				return false;
			}

		});

		syncView = new SyncView(
				syncRL.findViewById(R.id.sync_phase_text_view),
				syncRL.findViewById(R.id.sync_prog_bar), 
				postSignInHandler,
				bundlePurchasedContinuationHandler
				);

		setUpSync();
	}

	@Override
	public void onResume() {
		// Uses the same id, 12, as the notification posted by onPause, so returning to the screen
		// removes it.
		NotificationManager notifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.cancel(12);
		leftTheAppDuringSync = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		PropsLoader p = PropsLoader.getProperties(this);
		// When the property is absent, the default "false" means no notification is sent.
		String syncingFlag = p.getProperty(PropsLoader.Property.syncing, "false");
		
		if (syncingFlag.equals("true")) {
			leftTheAppDuringSync = true;
			String title = getString(R.string.app_name) + " " + getString(R.string.update);
			String body = getString(R.string.updating_your_subscriptions);
			sendNotif(this, 12, 
					R.drawable.img_notification_sync,	
					title, body, 
					IntentExtraField.sync_notification.name(), true);
		}
		
		
		
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		Logr.i("ub-bil", "SyncActivity, onActivityResult");
		// The returned intent may be null, for example when the child screen returns no data.
		Bundle b = returnedIntent != null ? returnedIntent.getExtras() : null;
		if (b != null) {
			boolean syncingDone = b.getBoolean(IntentExtraField.initial_syncing_done.name(), false);
			Logr.i("ub-bil", "SyncActivity, onActivityResult, initial_syncing_done, syncingDone: " + syncingDone);
			if (syncingDone) {
				Intent settingsIntent = new Intent();
				settingsIntent.putExtra(IntentExtraField.initial_syncing_done.name(), true);
				// Result code 1 with initial_syncing_done passes the completion on to this
				// screen's caller.
				setResult(1, settingsIntent);
				finish();
			}
		}
		// The sync is set up again only if this screen is not finishing and the pause was not
		// caused by leaving during a running sync.
		if (! leftTheAppDuringSync && ! isFinishing()) {
			setUpSync();
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	@Override
	public void onDestroy() {
		// Releases the SyncView's binding to the sync service before the activity goes away.
		syncView.unbind(this);
		super.onDestroy();
	}

	private void setUpSync() {
		// Codes posted by the worker: 1 means no connection, 2 means too little storage (its
		// dialog ends the app with exit_app), 3 means sign-in is needed, and any other code, in
		// practice 0, starts the sync.
		final Handler postThreadHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1: 
					getNoConnectionDialog(SyncActivity.this).show();
					break;
				case 2: 
					showMessageDialog(SyncActivity.this, getString(R.string.sync_out_of_mem_msg), new Handler(new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg1) {
							Intent settingsIntent = new Intent();
							settingsIntent.putExtra(IntentExtraField.exit_app.name(), IntentExtraField.exit_app.name());
							setResult(1, settingsIntent);
							finish();
							return false;
						}

					}));
					break;
				case 3: 
					showInitialUI();
					break;

					default:
						startSync();
				}
				return false;
			}

		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				// A connection type of -1 is treated as no network, and no further checks run.
				if (getConnectionType(SyncActivity.this) == -1) {
					postThreadHandler.sendEmptyMessage(1);
					return;
				}
				try {

					File extDir= getExternalFilesDir(null);
					// When there is no external files directory, the storage check is skipped and
					// setup goes on.
					if (extDir != null){
						String path = extDir.getAbsolutePath();
						final StatFs statFs = new StatFs(path);
						int availBlocks = statFs.getAvailableBlocks();
						int blockSize = statFs.getBlockSize();
						// The cast to long avoids int overflow. For example, 1000 blocks × 4096
						// bytes = 4,096,000, which is below 4 × 1,048,576 = 4,194,304, so code 2
						// is posted.
						long deviceAvailableSpace = (long) availBlocks * blockSize;
						long megaByte = 1048576;
						long fourMB = 4*megaByte;
						if (deviceAvailableSpace < fourMB) {
							postThreadHandler.sendEmptyMessage(2);
							return;
						}
					}
				} catch (IllegalArgumentException ex) {
					// StatFs rejects an unusable path with this exception; setup then goes on
					// without a storage check.
					Log.e("jjj", "can't check available memory, " + ex.toString());
				}

				PropsLoader p = PropsLoader.getProperties(SyncActivity.this);
				String custKey = p.getCustomerKey();
				if (custKey == null || custKey.isEmpty()) {
					Logr.i("ub-bil", "SyncActivity.setUpSync, no customer key");
				} else {
					Logr.i("ub-bil", "SyncActivity.setUpSync, customerKey: " + custKey);				}

				// Sign-in is shown when it is forced or no key is stored. Otherwise the profile is
				// fetched here on the worker, before code 0 triggers startSync.
				if (showInitialDialog || custKey == null || custKey.length() == 0) {
					postThreadHandler.sendEmptyMessage(3);
				} else {

					profile = new Profile(SyncActivity.this, custKey);
					profile.getProfileDataFromWeb(SyncActivity.this, p.getBaseUrl(SyncActivity.this));
					postThreadHandler.sendEmptyMessage(0);
				}
			}

		}).start();
	}

	/**
	 * Marks the key active and the sign-in flag as set, saves the properties, then calls
	 * openSyncActivity.
	 */
	private void bypassSignIn() {
		PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
		props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
		props.setProperty(PropsLoader.Property.sign_in_flag, OnBoardingWebView.SignInFlag.sign_in+"");
		props.save(SyncActivity.this);
		openSyncActivity(SyncActivity.this);
	}


	
	private void showInitialUI() {
		// Testing builds skip the sign-in dialog entirely.
		if (Testing.getIsTestingApp(this)) {
			bypassSignIn();
		} else {
			// Any earlier dialog is dismissed first so two dialogs never stack.
			dismissInitialDialogIfShowing();
			initialDialog = new Dialog(SyncActivity.this, android.R.style.Theme_DeviceDefault);
			initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			initialDialog.setCanceledOnTouchOutside(false);
			initialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
			        String field = (iaa == null) ? IntentExtraField.exit_app.name() : IntentExtraField.reset_app.name();
					Intent settingsIntent = new Intent();
					settingsIntent.putExtra(field, field);
					setResult(1, settingsIntent);
					finish();
				}
			});
			// CentralsSignIn reports purchase results through postBillingHandler.
			csi = new CentralsSignIn(this, canRestore, iaa, postBillingHandler);
			initialDialog.setContentView(csi);
			
			initialDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// Back is passed to CentralsSignIn's goBack. If that returns false,
							// the dialog treats back as a cancel, which runs the cancel listener
							// above.
							return csi.goBack();
						}
					}
					return false;
				}});

			try {
				initialDialog.show();
			} catch (Exception ex) {
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps back in SyncView's web view history, and only then reaches the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && syncView.goBackInWebView()) {
		    return true;
		}
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Promotes a preliminary customer key to the real key once. If the argument is null, the
	 * stored preliminary key is used. If that is empty, the stored customer key is returned. For
	 * "abc", the preliminary key is stored as "[LOADED]", the customer key as "abc", and "abc" is
	 * returned. Later calls see "[LOADED]" and return the stored customer key.
	 */
	public static String loadCustomerKeyIfNeeded(Context c, String preliminaryCK) {
		PropsLoader p = PropsLoader.getProperties(c);
		String custKey;
		if (preliminaryCK == null) {
			preliminaryCK = p.getPreliminaryCustomerKey();
		}
		if (preliminaryCK == null || preliminaryCK.isEmpty()) {
			custKey = p.getCustomerKey();
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, prelim ck empty, getCustomerKey: " + custKey);
		} else if (! preliminaryCK.equals("[LOADED]")) {
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, loading prelim key: " + preliminaryCK);
			p.setPreliminaryCustomerKey(c, "[LOADED]");
			p.setCustomerKey(c, preliminaryCK);
			custKey = preliminaryCK;
		} else {
			custKey = p.getCustomerKey();
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, prelim ck already loaded, getCustomerKey: " + custKey);
		}
		return custKey;

	}
	
	/**
	 * Set up as a field so it already exists when showInitialUI passes it to CentralsSignIn. what
	 * == 3 means the purchase lookup returned null. Any other value records the purchase,
	 * activates the key, promotes the preliminary key and reopens sync.
	 */
	private Handler postBillingHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 3) {
				Logr.e("ub-bil", "postBillingHandler, what=" + msg.what + ", null json from GIAPS call after purchase was made");
				String m = "An error occurred while processing your purchase, please try again.";
				Toast.makeText(SyncActivity.this, m, Toast.LENGTH_LONG).show();
			} else {
				PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
				props.setProperty(PropsLoader.Property.sign_in_flag, OnBoardingWebView.SignInFlag.google_purchased.ordinal()+"");
				props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
				props.save(SyncActivity.this);
				Logr.i("ub-bil", "postBillingHandler, syncing (2)");
				dismissInitialDialogIfShowing();
				loadCustomerKeyIfNeeded(SyncActivity.this, null);
				openSyncActivity(SyncActivity.this, false, false, null);
			}
			return false;
		}

	});
	   
	public void dismissInitialDialogIfShowing() {
		if (initialDialog != null && initialDialog.isShowing()) {
			initialDialog.dismiss();
		}
	}

	/**
	 * Needs profile to be non-null; both callers assign it before posting the message that leads
	 * here.
	 */
	private void startSync() {
		if (UBActivity.getTabMode()) {
			MainActivity.setupTabletActionBar(SyncActivity.this, null, true);
		} else {
			MainActivity.setupPhoneActionBar(SyncActivity.this);
		}

		syncView.loadWebViewDefaultHTML(SyncActivity.this);

		final String custKey = profile.getCustomerKey();
		if (custKey != null) {

			PropsLoader p = PropsLoader.getProperties(SyncActivity.this);
			// On Android O and later, startService throws IllegalStateException when the app is in
			// the background. The service is then started in the foreground, and the
			// start_update_in_foreground property records this.
			try {
				Intent intent = new Intent(SyncActivity.this, SyncService.class); 
				startService(intent); 
			} catch(IllegalStateException ise) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
					Log.i("jjjsync", "SyncActivity.startSync(), SDK is O or later, calling startForegroundService");
					Intent intent = new Intent(SyncActivity.this, SyncService.class); 
				    ContextCompat.startForegroundService(this, intent);
				    p.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
				    p.save(SyncActivity.this);
				}
			}
			// onPause reads this flag to decide whether to post the "updating" notification.
			p.setProperty(PropsLoader.Property.syncing, "true");
			p.save(SyncActivity.this);
			// The callback receives msg.arg1 == 0 for success; any other value is a
			// SyncService.SyncResult ordinal.
			syncView.bindToSyncService(SyncActivity.this, profile, p.getBaseUrl(SyncActivity.this), new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					final SyncActivity activity = SyncActivity.this;
					PropsLoader p1 = PropsLoader.getProperties(activity);
					// Runs on success and on failure alike, so syncing is cleared and donesyncing
					// is set either way.
					p1.remove(PropsLoader.Property.syncing);
					p1.setProperty(PropsLoader.Property.donesyncing, "true");
					p1.save(activity);
					Logr.i("ub-bil", "SyncActivity, SyncView bindToSyncService callback, custKey: " + custKey);
					Logr.i("ub-bil", "SyncActivity, bindToSyncService msg.arg1: " + msg.arg1);
					SyncService.SyncResult sr = null;
					if (msg.arg1 == 0) {//success
						// After a successful sync, the saved profile is replaced and the cached
						// databases, images, scripts and settings singletons are reset so they
						// reload the new data.
						profile.saveProfileString(SyncActivity.this);
						ResourceDB.resetInstance();
						CategoriesDB.resetInstance();
						BundleImage.deleteImagesDir(activity);
						SQLStyleJS.deleteJSDir(activity);
						ResourceBundle.clearImageCache();
						CatImageCache.getCatImageCache().clear();
						SyncNotes.resetInstance();
						SyncFavorites.resetInstance();
						ForuProfile.resetInstance();
						BadgePropsLoader.getProperties(activity);
						BadgePropsLoader.resetInstance();
						PropsLoader.resetInstance();
						UBUserSettingsDB.resetInstance();
						UBGroupSettingsDB.resetInstance();
						UBAlertsDB.resetInstance();
						UBActivity.recheckResources(activity);
						
						// Push registration and the account update only happen for a non-empty
						// key. The token fetch runs on its own thread and any failure is only
						// logged.
						if (custKey.length() > 0) {
							Thread t = new Thread((new Runnable() {
								@Override
								public void run() {
									try {
										String token = FirebaseInstanceId.getInstance().getToken();
										GCM.registerWithServer(getApplicationContext(), token);
									} catch (Exception ex) {
										Log.e(TAG, "SyncActivity GCM.registerWithServer()-> " + ex.getMessage());
									}
								}
							}));
							t.start();
							UBActivity.updateAccountInfo(getApplicationContext(), null);
						}

						String redirectMsg = profile.getRedirectURL();
						// With a redirect, the screen stays open to show the redirect page;
						// otherwise it finishes with initial_syncing_done.
						if (redirectMsg != null && ! redirectMsg.isEmpty()) {
							Logr.i("ub-bil", "SyncActivity, SyncView bindToSyncService callback, staying on screen because of redirect");
						} else {
							Intent intent = new Intent();
							Logr.i("ub-bil", "SyncActivity, bindToSyncService initial_syncing_done");
							intent.putExtra(IntentExtraField.initial_syncing_done.name(), true);
							setResult(1, intent);
							finish();
						}
					} else { //failure
						try {
							// Maps the code to its enum constant. An out-of-range code is logged,
							// and sr stays null, so no message is shown.
							sr = SyncService.SyncResult.values()[msg.arg1];
						} catch (ArrayIndexOutOfBoundsException ex) {
							Log.e("ubsync", "SyncActivity.startSync(): " + ex);

						}
						if (sr != null ) {
							switch (sr) {
							// Only these two results set text on the view; other failures show
							// nothing new.
							case fail_null_profile:
								String redirectMsg = profile.getRedirectURL();
								if (redirectMsg == null || redirectMsg.length() == 0) {
									syncView.setText(Profile.getResultErrorMessage(SyncActivity.this, profile.getResult(), profile.getResponse()));
								}
								break;
							case fail_cant_create_file:
								syncView.setText(getString(R.string.error_cant_create_files));
								break;
							}
						}
					}
					return false;
				}

			}));
		}
		// Runs right after binding, without waiting for the sync to finish; "&ob=true" is added to
		// the redirect URL before the web view loads it.
		String redirectURL = profile.getRedirectURL();
		if (redirectURL != null) {
			redirectURL += "&ob=true";
			syncView.setWebViewUrl(SyncActivity.this, redirectURL);
			if (profile.isAccountInUseRedirect()) {
				Log.i(TAG, redirectURL);				
			}
		}
	}

}
