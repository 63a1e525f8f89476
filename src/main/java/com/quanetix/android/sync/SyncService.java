/*
 * Runs a sync for a client bound through LocalBinder, on a new thread started by each sync call.
 * It first sends KeepDB's queued usage records. Then, only when the profile's result is 0, it
 * downloads each named resource into the private resources/ folder under the same name. Progress
 * and the final result go back as Handler messages, so the handler's looper thread receives them.
 */
package com.quanetix.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Sends the queued usage records and downloads the profile's resources into the private
 * resources/ folder. The handler gets what=1 for progress (arg1 done, arg2 total) and lastly
 * what=0 with arg1 the SyncResult's ordinal.
 */
public class SyncService extends Service {
	public static final String TAG = "UB_SyncService";

	/**
	 * arg1 of the final message is the ordinal (success 0, fail_null_profile 1,
	 * fail_cant_create_file 2), so reordering these constants changes the numbers receivers
	 * compare.
	 */
	public enum SyncResult { success, fail_null_profile, fail_cant_create_file }

	public class LocalBinder extends Binder {
		/**
		 * This hands out the service object itself, which works only for clients in the same
		 * process.
		 */
		public SyncService getService() { return SyncService.this; }
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void sync(final Profile profile, final String baseUrl, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				// The usage records are sent before the profile is checked, so they go out even
				// when the sync then fails.
				new KeepDB().send(SyncService.this, baseUrl, androidId, getPackageName());
				SyncResult result = SyncResult.success;
				// Any result other than 0 fails here, including the -1 left by a failed profile
				// fetch.
				if (profile.getResult() != 0) {
					result = SyncResult.fail_null_profile;
				} else {
					File dir = new File(UBActivity.getAppPrivateDataDir(SyncService.this) + "resources/");
					// The result of mkdirs is not checked; if the folder can't be made, opening
					// the file below fails and the sync ends with fail_cant_create_file.
					dir.mkdirs();
					List<String> names = profile.getResources();
					for (int i = 0; i < names.size(); i++) {
						byte[] data = HttpConnectivity.readByteArrayFromURL(baseUrl + "resource/" + names.get(i));
						try (FileOutputStream os = new FileOutputStream(new File(dir, names.get(i)))) {
							os.write(data);
						} catch (IOException e) {
							Logr.e(TAG, "can't write " + names.get(i) + ": " + e);
							result = SyncResult.fail_cant_create_file;
							// The break stops the remaining downloads, while files already written
							// stay in place.
							break;
						}
						// With 3 names, the handler gets (1,3), (2,3) and (3,3); a file that
						// failed to write sends no progress.
						handler.sendMessage(handler.obtainMessage(1, i + 1, names.size()));
					}
				}
				// Every sync ends with this what=0 message, whichever branch ran.
				handler.sendMessage(handler.obtainMessage(0, result.ordinal(), 0));
			}
		}).start();
	}
}
