// Stand-in for the app's server, which can't be had here: a small working one on the JDK's
// HttpServer. Accounts come from stubs/server/accounts.txt (user password key resource...), the
// resource files from stubs/server/resources/. giaps is the billing stand-in: it answers unpaid
// (402) unless a test sets paid. Start: java server.AppServer PORT, from the project's root.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppServer {
	static final Path DIR = Paths.get("stubs", "server");

	/** Set by tests alone: the billing stand-in then completes purchases. */
	public static boolean paid = false;

	/** Each account: user, password, key, then its resources. */
	public final List<String[]> accounts = new ArrayList<String[]>();
	/** What the server was sent: push tokens by key, and usage records. */
	public final Map<String, String> tokens = new HashMap<String, String>();
	public final List<String> keeps = new ArrayList<String>();
	private final HttpServer http;

	public AppServer(int port) throws IOException {
		for (String line : Files.readAllLines(DIR.resolve("accounts.txt")))
			if (!line.isBlank()) accounts.add(line.trim().split("\\s+"));
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		new AppServer(Integer.parseInt(args[0]));
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String[] account = find(2, q.get("ck"));
		boolean post = ex.getRequestMethod().equals("POST");
		Path file = DIR.resolve("resources").resolve(path.substring(path.indexOf('/') + 1));

		if (path.equals("profile")) {
			send(ex, 200, account == null ? "{\"result\":1,\"message\":\"Unknown customer key\"}"
					: "{\"result\":0,\"resources\":" + resources(account) + ",\"account_in_use\":false"
					+ (account.length > 3 ? "" : ",\"redirect\":\"" + base + "store?ck=" + encode(account[2]) + "\"") + "}");
		} else if (path.startsWith("resource/") && Files.isRegularFile(file)) {
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody()) { os.write(Files.readAllBytes(file)); }
		} else if (path.equals("cogniq/update/keep")) {
			List<String> recs = Arrays.asList(q.getOrDefault("keep", "").split("\\|"));
			boolean ok = String.valueOf(recs.size()).equals(q.get("count"));
			if (ok) keeps.addAll(recs);
			send(ex, 200, ok ? "OK" : "ERROR: count does not match the records");
		} else if (path.equals("gcm/register") && account != null) {
			tokens.put(account[2], q.get("token"));
			send(ex, 200, "OK");
		} else if (path.equals("account") && account != null) {
			send(ex, 200, "{\"user\":\"" + account[0] + "\",\"resources\":" + resources(account) + "}");
		} else if (path.equals("signin")) {
			String[] user = find(0, q.get("user"));
			if (post && user != null && user[1].equals(q.get("password"))) {
				redirect(ex, base + "signedin?ck=" + encode(user[2]));
			} else {
				send(ex, 200, "<form method=\"post\" action=\"signin\">User <input name=\"user\"> Password <input name=\"password\" type=\"password\"> <input type=\"submit\" value=\"Sign in\"></form>");
			}
		} else if (path.equals("store") && account != null) {
			StringBuilder page = new StringBuilder("<h1>Choose your first resource</h1>");
			for (String name : DIR.resolve("resources").toFile().list())
				page.append("<p><a href=\"giaps?ck=").append(encode(account[2])).append("&product=").append(encode(name)).append("\">Buy ").append(name).append("</a></p>");
			send(ex, 200, page.toString());
		} else if (path.equals("giaps") && q.get("product") != null) {
			if (!paid) {
				send(ex, 402, "Payment required");
				return;
			}
			// the product goes to the store page's account, else to a new one
			if (account == null) account = new String[] { "buyer-" + accounts.size(), UUID.randomUUID().toString(), UUID.randomUUID().toString() };
			accounts.remove(account);
			String[] buyer = Arrays.copyOf(account, account.length + 1);
			buyer[account.length] = q.get("product");
			accounts.add(buyer);
			if (post) send(ex, 200, "{\"ck\":\"" + buyer[2] + "\"}");
			else redirect(ex, base + "purchased?ck=" + encode(buyer[2]));
		} else {
			send(ex, 404, "Not found");
		}
	}

	private String[] find(int field, String value) {
		for (String[] a : accounts)
			if (a[field].equals(value)) return a;
		return null;
	}

	private static String resources(String[] account) {
		StringBuilder json = new StringBuilder("[");
		for (int i = 3; i < account.length; i++)
			json.append(i > 3 ? "," : "").append('"').append(account[i]).append('"');
		return json.append(']').toString();
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return m;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "");
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
	}
}
