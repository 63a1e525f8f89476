/*
 * Keeps the app's settings in one shared Properties instance, loaded from ub.properties in the
 * private data dir on first getProperties. Setters change only memory: the file is written by
 * save, and setCustomerKey and setPreliminaryCustomerKey call save themselves, which also writes
 * any other pending change. Keys are the Property enum's names. deletePropertiesFile removes the
 * file and the instance, so the next getProperties starts empty.
 */
package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The app's settings: one Properties file in the private data dir, loaded once per instance.
 */
public class PropsLoader {
	public static final String TAG = "UB_PropsLoader";
	private static final String FILE_NAME = "ub.properties";

	/**
	 * Each constant's name() is the key in the file, so renaming a constant loses the value stored
	 * under the old name.
	 */
	public enum Property { customer_key, preliminary_customer_key, preview_status, base_url, account_info, sign_in_flag, syncing, donesyncing, start_update_in_foreground }

	public enum PreviewStatus { preview, active_key }

	private static PropsLoader instance;
	private final Properties props = new Properties();

	public static synchronized PropsLoader getProperties(Context context) {
		if (instance == null) {
			instance = new PropsLoader();
			try (FileInputStream in = new FileInputStream(getFile(context))) {
				instance.props.load(in);
			} catch (IOException e) {
				// A missing file is normal on first run; the instance then starts with no
				// settings.
				Logr.i(TAG, "no properties loaded: " + e);
			}
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	private static File getFile(Context context) {
		return new File(UBActivity.getAppPrivateDataDir(context) + FILE_NAME);
	}

	public String getProperty(Property key, String defaultValue) {
		return props.getProperty(key.name(), defaultValue);
	}

	public void setProperty(Property key, String value) {
		// Properties rejects a null value with a NullPointerException, so value must not be null.
		props.setProperty(key.name(), value);
	}

	public void remove(Property key) {
		props.remove(key.name());
	}

	/**
	 * The whole set is rewritten with store, and a null comment leaves only its date line above
	 * the entries.
	 */
	public synchronized void save(Context context) {
		try (FileOutputStream out = new FileOutputStream(getFile(context))) {
			props.store(out, null);
		} catch (IOException e) {
			Logr.e(TAG, "can't save properties: " + e);
		}
	}

	/**
	 * Deletes the file; the next getProperties starts from no settings.
	 */
	public void deletePropertiesFile(Context context) {
		getFile(context).delete();
		// Code still holding the old instance keeps its old values; only later getProperties calls
		// see the empty settings.
		resetInstance();
	}

	/**
	 * The base_url property, else the base_url string resource.
	 */
	public String getBaseUrl(Context context) {
		// Callers append paths such as "signin" or "profile" directly, so the value must end with
		// a slash.
		return getProperty(Property.base_url, context.getString(R.string.base_url));
	}

	public String getCustomerKey() {
		// This is null until a key has been set.
		return getProperty(Property.customer_key, null);
	}

	public void setCustomerKey(Context context, String key) {
		setProperty(Property.customer_key, key);
		save(context);
	}

	public String getPreliminaryCustomerKey() {
		return getProperty(Property.preliminary_customer_key, null);
	}

	public void setPreliminaryCustomerKey(Context context, String key) {
		setProperty(Property.preliminary_customer_key, key);
		save(context);
	}

	public void setPreviewStatus(PreviewStatus status) {
		// This is not saved; it reaches the file only with the next save.
		setProperty(Property.preview_status, status.name());
	}

	public String previewOrFullForAnalytics() {
		// "full" only when preview_status is active_key; when it is unset or preview, this gives
		// "preview".
		return PreviewStatus.active_key.name().equals(getProperty(Property.preview_status, null)) ? "full" : "preview";
	}
}
