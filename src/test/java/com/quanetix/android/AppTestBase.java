package com.quanetix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import server.AppServer;

/**
 * Plays the host's part: the app's server on a free port as base_url, free space on the device,
 * and SyncService for the binding.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AppServer server;
	protected String base;
	protected Application app;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new AppServer(0);
		base = "http://localhost:" + server.getPort() + "/";
		AppServer.paid = false;
		PropsLoader.resetInstance();
		PropsLoader p = PropsLoader.getProperties(app);
		p.setProperty(PropsLoader.Property.base_url, base);
		p.save(app);
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 10000, 10000, 10000);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
				Robolectric.setupService(SyncService.class).onBind(null));
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Runs the main looper until done holds, for at most 10 seconds. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** What a web view does with a page's link or form: the redirect it is sent to, or null. */
	protected static String redirectOf(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		if (form != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return conn.getResponseCode() == 302 ? conn.getHeaderField("Location") : null;
	}
}
