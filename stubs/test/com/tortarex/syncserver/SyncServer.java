/*
 * Stand-in for the sync server at https://www.memo-sync.example/ that SyncActivity and
 * sync/SyncHelper talk to; the real one is not available. It is written from the client's calls
 * and is not part of the app: it is compiled with the tests
 * only. It listens for HTTPS on 127.0.0.1:443 (the JDK's com.sun.net.httpserver.HttpsServer) with
 * the self-signed certificate that the build makes with keytool (target/sync-server.p12); the
 * hosts file stubs/hosts and the truststore target/sync-truststore.p12 (surefire's argLine) point
 * the app at it. It keeps, in memory, the accounts, PHP-style sessions (PHPSESSID cookie) and each
 * user's files: memo_latest.db plus images by name. MD5s are upper-case hex, as the client
 * compares them.
 *
 * Start it alone (as root, for port 443) after `mvn -B -o test-compile`:
 *   java -cp target/test-classes com.tortarex.syncserver.SyncServer
 */
package com.tortarex.syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {
	public static final String KEYSTORE = "target/sync-server.p12";
	public static final String KEYSTORE_PASSWORD = "memosync";
	public static final String DB_NAME = "memo_latest.db";

	private final Map<String, String> mAccounts = new HashMap<String, String>();	// username -> password
	private final Map<String, String> mSessions = new HashMap<String, String>();	// PHPSESSID -> username
	private final Map<String, Map<String, byte[]>> mFiles = new HashMap<String, Map<String, byte[]>>();	// username -> name -> bytes
	private final SecureRandom mRandom = new SecureRandom();
	private HttpsServer mServer;
	private ExecutorService mExecutor;

	public static void main(String[] args) throws Exception {
		new SyncServer().start(443);
		System.out.println("sync server listening on https://127.0.0.1:443/");
	}

	public void start(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** A copy of the user's stored files, name -> bytes (for a look from outside). */
	public synchronized Map<String, byte[]> files(String username) {
		Map<String, byte[]> f = mFiles.get(username);
		return f == null ? new TreeMap<String, byte[]>() : new TreeMap<String, byte[]>(f);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String user = sessionUser(ex);
			if (path.equals("/generate_user.php")) {
				generateUser(ex);
			} else if (path.equals("/app_login.php")) {
				login(ex, q.get("username"), q.get("password"));
			} else if (path.equals("/image_list_get.php")) {
				reply(ex, 200, user == null ? "<error_code>401</error_code>" : imageList(user));
			} else if (path.equals("/upload_file.php")) {
				reply(ex, 200, user == null ? "<error_code>401</error_code>" : upload(ex, user));
			} else if (path.equals("/dload_file.php")) {
				download(ex, user, q.get("filename"));
			} else if (path.equals("/file_verify.php")) {
				reply(ex, 200, user == null ? "<error_code>401</error_code>" : verify(user, q.get("filename"), q.get("md5")));
			} else {
				reply(ex, 404, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "<error_code>500</error_code>");
		} finally {
			ex.close();
		}
	}

	private synchronized void generateUser(HttpExchange ex) throws IOException {
		String username;
		do {
			username = "u" + (10000000 + mRandom.nextInt(90000000));
		} while (mAccounts.containsKey(username));
		String password = token(8);
		mAccounts.put(username, password);
		reply(ex, 200, "<error_code>200</error_code><username>" + username + "</username><password>" + password + "</password>");
	}

	private synchronized void login(HttpExchange ex, String username, String password) throws IOException {
		if (username == null || password == null || !password.equals(mAccounts.get(username))) {
			reply(ex, 200, "<error_code>401</error_code>");
			return;
		}
		String sid = token(26);
		mSessions.put(sid, username);
		ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
		reply(ex, 200, "<error_code>200</error_code>");
	}

	private synchronized String imageList(String user) {
		StringBuilder sb = new StringBuilder("<error_code>200</error_code>");
		Map<String, byte[]> files = files(user);
		if (files.containsKey(DB_NAME))
			sb.append("<db_md5>").append(md5(files.get(DB_NAME))).append("</db_md5>");
		for (String name : files.keySet()) {
			if (!name.equals(DB_NAME))
				sb.append("<image>").append(name).append("</image>");
		}
		return sb.toString();
	}

	/** Takes the single multipart part named "file"; a memo_*.db is kept as memo_latest.db. */
	private String upload(HttpExchange ex, String user) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0)
			return "<error_code>400</error_code>";
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] close = ("\r\n--" + type.substring(b + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int dataEnd = lastIndexOf(body, close);
		if (headEnd < 0 || dataEnd < headEnd + 4)
			return "<error_code>400</error_code>";
		String head = new String(body, 0, headEnd, StandardCharsets.UTF_8);
		int f = head.indexOf("filename=\"");
		if (!head.contains("name=\"file\"") || f < 0)
			return "<error_code>400</error_code>";
		String name = head.substring(f + "filename=\"".length(), head.indexOf('"', f + "filename=\"".length()));
		if (!name.matches("[A-Za-z0-9._-]+") || name.contains(".."))
			return "<error_code>400</error_code>";
		if (name.startsWith("memo_") && name.endsWith(".db"))
			name = DB_NAME;
		byte[] data = Arrays.copyOfRange(body, headEnd + 4, dataEnd);
		synchronized (this) {
			mFiles.computeIfAbsent(user, k -> new HashMap<String, byte[]>()).put(name, data);
		}
		return "<error_code>200</error_code><md5>" + md5(data) + "</md5>";
	}

	private void download(HttpExchange ex, String user, String name) throws IOException {
		if (user == null) {
			reply(ex, 401, "<error_code>401</error_code>");
			return;
		}
		byte[] data = name == null ? null : files(user).get(name);
		if (data == null) {
			reply(ex, 404, "<error_code>404</error_code>");
			return;
		}
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	private String verify(String user, String name, String md5) {
		byte[] data = name == null ? null : files(user).get(name);
		if (data != null && md5 != null && md5(data).equalsIgnoreCase(md5))
			return "<error_code>200</error_code>";
		return "<error_code>mismatch</error_code>";
	}

	private synchronized String sessionUser(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null)
			return null;
		for (String pair : cookie.split(";")) {
			pair = pair.trim();
			if (pair.startsWith("PHPSESSID="))
				return mSessions.get(pair.substring("PHPSESSID=".length()));
		}
		return null;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private String token(int len) {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(chars.charAt(mRandom.nextInt(chars.length())));
		return sb.toString();
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02X", x));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean matchesAt(byte[] a, byte[] p, int i) {
		for (int j = 0; j < p.length; j++) {
			if (a[i + j] != p[j])
				return false;
		}
		return true;
	}

	private static int indexOf(byte[] a, byte[] p, int from) {
		for (int i = from; i <= a.length - p.length; i++) {
			if (matchesAt(a, p, i))
				return i;
		}
		return -1;
	}

	private static int lastIndexOf(byte[] a, byte[] p) {
		for (int i = a.length - p.length; i >= 0; i--) {
			if (matchesAt(a, p, i))
				return i;
		}
		return -1;
	}
}
