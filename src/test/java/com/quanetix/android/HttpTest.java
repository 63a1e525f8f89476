/*
 * Checks the app's HTTP helpers and its usage-record queue against the stub server that
 * AppTestBase starts, and against two short-lived JDK echo servers, one for HTTPS and one for
 * multi-byte text. The KeepDB tests store records, send them, then count what is left in
 * KEEP_TABLE through queued(), while the server's keeps list shows what arrived. The
 * HttpConnectivity tests cover the httpPost forms taking lists, a map with a timeout, and a byte
 * buffer, as well as httpsPost and readByteArrayFromURL. They also check the empty results these
 * give when the server answers 404.
 */
package com.quanetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.KeepDB;
import com.quanetix.android.sync.KeepRec;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpTest extends AppTestBase {

	@Test
	public void queuedRecordsGoOutInOneUrlAndClearWhenOk() {
		KeepDB keep = new KeepDB();
		// Both records are queued before a single send, so the server must receive them together;
		// the & and # in the second arrive whole only if the app encodes them.
		keep.storeEntryInDB(app, new KeepRec("open_topic"), true);
		keep.storeEntryInDB(app, new KeepRec("search a&b #1"), true);
		keep.send(app, base, "device-1", app.getPackageName());
		assertEquals(Arrays.asList("open_topic", "search a&b #1"), server.keeps);
		// Only an OK answer empties KEEP_TABLE, and the server gives OK only when its count
		// parameter matches the number of records split on |.
		assertEquals(0, queued());
	}

	@Test
	public void recordsStayWhenTheServerAnswersOtherThanOkOrFails() {
		// the server sees two records where one was counted
		new KeepDB().storeEntryInDB(app, new KeepRec("open|close"), true);
		// AppServer splits the keep parameter on |, so this single record reads as two against a
		// count of one, and the answer is an error rather than OK.
		new KeepDB().send(app, base, "device-1", app.getPackageName());
		assertTrue(server.keeps.isEmpty());
		assertEquals(1, queued());
		// No route starts with missing/, so the server answers 404, and the queued record must
		// survive a failed request too.
		new KeepDB().send(app, base + "missing/", "device-1", app.getPackageName());
		assertEquals(1, queued());
	}

	/**
	 * Opens keep.db directly and counts its KEEP_TABLE rows; closing in finally releases the
	 * handle even when the count throws.
	 */
	private long queued() {
		SQLiteDatabase db = app.openOrCreateDatabase("keep.db", 0, null);
		try {
			return DatabaseUtils.queryNumEntries(db, "KEEP_TABLE");
		} finally {
			db.close();
		}
	}

	@Test
	public void helpersPostFormsAndReadBytes() throws Exception {
		// The account route answers the user name and resource list of the account whose key
		// arrives as ck.
		assertEquals("{\"user\":\"alice\",\"resources\":[\"formulary.txt\",\"dosing.txt\"]}",
				HttpConnectivity.httpPost(base + "account", new ArrayList<String>(Arrays.asList("ck")), new ArrayList<String>(Arrays.asList("AK-1001"))));

		Map<String, String> params = new HashMap<String, String>();
		params.put("ck", "BK-2002");
		// A token holding &, a space and = must be encoded by the helper, since the server stores
		// it decoded under the account's key.
		params.put("token", "a&b c=d");
		assertEquals("OK", HttpConnectivity.httpPost(base + "gcm/register", params, 5000));
		assertEquals("a&b c=d", server.tokens.get("BK-2002"));

		byte[] body = new byte[64];
		// Bob's account JSON is 41 bytes and lands at the start of the 64-byte buffer; the \0
		// checked after it shows the next byte stays zero.
		HttpConnectivity.httpPost(body, base + "account", params);
		assertTrue(new String(body).startsWith("{\"user\":\"bob\",\"resources\":[\"dosing.txt\"]}\0"));

		// The path is relative to the working directory, as it is in AppServer, so the test must
		// run from the project's root.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/resources/dosing.txt")),
				HttpConnectivity.readByteArrayFromURL(base + "resource/dosing.txt"));
	}

	@Test
	public void httpsPostFillsTheBuffer() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The same PKCS12 store serves as both the server's key and the trust store, so the client
		// accepts the server's own certificate.
		keys.load(getClass().getResourceAsStream("/localhost.p12"), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer echo = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		echo.setHttpsConfigurator(new HttpsConfigurator(ssl));
		echo.createContext("/", ex -> {
			byte[] sent = ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, sent.length);
			ex.getResponseBody().write(sent);
			ex.close();
		});
		echo.start();
		// Makes HttpsURLConnection use this context by default, which httpsPost needs in order to
		// trust the local certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		try {
			// The echoed q=a%20b%26c is 11 bytes, so the twelfth byte stays 0; it also shows that
			// httpsPost encodes a space as %20, not +.
			byte[] body = new byte[12];
			HttpConnectivity.httpsPost(body, "https://localhost:" + echo.getAddress().getPort() + "/", Collections.singletonMap("q", "a b&c"));
			assertEquals("q=a%20b%26c\0", new String(body));
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void textSplitBetweenReadsStaysWhole() throws Exception {
		HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		echo.createContext("/", ex -> {
			// The echo URL-decodes the form body, so the reply equals q= plus the text only if
			// every character, é included, was encoded and read back intact.
			byte[] sent = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes()), "UTF-8").getBytes("UTF-8");
			ex.sendResponseHeaders(200, sent.length);
			ex.getResponseBody().write(sent);
			ex.close();
		});
		echo.start();
		try {
			String url = "http://localhost:" + echo.getAddress().getPort() + "/";
			// "q=" and 2045 letters fill 2047 bytes, so the two bytes of \u00e9 fall either side of 2048
			String text = "x".repeat(2045) + "\u00e9 caf\u00e9";
			// Both httpPost forms must rebuild é from bytes that arrive in separate reads.
			assertEquals("q=" + text, HttpConnectivity.httpPost(url, new ArrayList<String>(Arrays.asList("q")), new ArrayList<String>(Arrays.asList(text))));
			assertEquals("q=" + text, HttpConnectivity.httpPost(url, Collections.singletonMap("q", text), 5000));
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void failedRequestsAnswerEmpty() throws Exception {
		// An unknown key leaves account null, so the account route falls through to 404 and the
		// helper answers an empty string.
		assertEquals("", HttpConnectivity.httpPost(base + "account", new ArrayList<String>(Arrays.asList("ck")), new ArrayList<String>(Arrays.asList("NO-SUCH"))));
		// With no ck at all, the same 404 follows.
		assertEquals("", HttpConnectivity.httpPost(base + "account", new HashMap<String, String>(), 5000));
		// A missing file under resources gives 404, which readByteArrayFromURL turns into an empty
		// array.
		assertEquals(0, HttpConnectivity.readByteArrayFromURL(base + "resource/none.txt").length);
	}
}
