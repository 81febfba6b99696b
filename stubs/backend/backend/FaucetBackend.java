// Stand-in for the faucet backend at https://www.faucet-backend.example/frebt/ (signup.php, login.php,
// ecanalab.php, uscale.php), which can't be had here. It serves HTTPS on 127.0.0.1, with a certificate for
// that host that keytool makes, behind a proxy that tunnels CONNECT requests to it, and answers requests by
// their path; so a run points the app's addresses at it with the JVM's https.proxyHost and https.proxyPort,
// and trusts its certificate through tls(). Accounts are kept in memory; balances travel encrypted with the
// app's own AESencrypt.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

import uk.co.elvinia.freebits.AESencrypt;

public class FaucetBackend {
	public static final int CLAIM_MINUTES = 30;
	public static final String VERSION = "1.0";
	private static final String HOST = "www.faucet-backend.example";
	private static SSLContext tls;

	private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // user name -> uid, password
	private final Map<String, Integer> balances = new HashMap<String, Integer>(); // uid -> satoshis
	private final HttpsServer server;
	private final ServerSocket proxy;

	public FaucetBackend() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/frebt/", this::handle);
		server.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread tunnels = new Thread(this::tunnel);
		tunnels.setDaemon(true);
		tunnels.start();
	}

	// The key and certificate that the backend serves, made once; a client that uses this context trusts them.
	public static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File store = new File(Files.createTempDirectory("backend").toFile(), "backend.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "RSA", "-alias", "backend", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "2",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "backend").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, "backend".toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "backend".toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		}
		return tls;
	}

	// The port of the proxy, which is where a client sends its requests.
	public int port() {
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	public synchronized int balance(String uid) {
		return balances.get(uid);
	}

	// Makes an account for a user name, as the app sends it, encrypted; null when the name is taken.
	public synchronized String signUp(String username, String password) {
		if (accounts.containsKey(username)) {
			return null;
		}
		String uid = Integer.toString(accounts.size() + 1);
		accounts.put(username, new String[] {uid, password});
		balances.put(uid, 0);
		return uid;
	}

	private synchronized JSONObject answer(String page, Map<String, String> form) throws Exception {
		JSONObject json = new JSONObject().put("success", 0);
		long now = System.currentTimeMillis() / 1000;
		String uid = form.get("oid");
		if (page.equals("signup.php")) {
			uid = signUp(form.get("username"), form.get("password"));
			if (uid != null) {
				json.put("success", 1).put("uid", uid);
			}
		} else if (page.equals("login.php")) {
			String[] account = accounts.get(form.get("username"));
			if (account != null && account[1].equals(form.get("password"))) {
				JSONObject user = new JSONObject().put("uid", account[0]).put("version", VERSION)
						.put("first_name", AESencrypt.decrypt(form.get("username"))).put("email", "");
				json.put("success", 1).put("user", user);
			}
		} else if (page.equals("ecanalab.php") && balances.containsKey(uid)) {
			json.put("success", 1).put("timer", CLAIM_MINUTES).put("cur", now)
					.put("ecnalab", AESencrypt.encrypt(balances.get(uid).toString()));
		} else if (page.equals("uscale.php") && balances.containsKey(uid)) {
			balances.put(uid, balances.get(uid) + Integer.parseInt(form.get("wsk")));
			json.put("success", 1).put("uid", uid).put("lstcol", now)
					.put("ecnalab", AESencrypt.encrypt(balances.get(uid).toString()));
		}
		return json;
	}

	// Answers each CONNECT that reaches the proxy, as a proxy does, and joins the connection to the server's.
	private void tunnel() {
		try {
			while (true) {
				Socket client = proxy.accept();
				InputStream in = client.getInputStream();
				for (int c, ends = 0; ends < 4 && (c = in.read()) != -1; ) { // the request's head ends with \r\n\r\n
					ends = c == "\r\n\r\n".charAt(ends) ? ends + 1 : c == '\r' ? 1 : 0;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
				Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				pipe(in, target);
				pipe(target.getInputStream(), client);
			}
		} catch (IOException e) {
			// the proxy was closed by stop()
		}
	}

	// Copies what one end sends to the other until the sender has sent all.
	private static void pipe(InputStream from, Socket to) {
		Thread thread = new Thread(() -> {
			try {
				from.transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
				// the other end has gone
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		try {
			reply = answer(path.substring(path.lastIndexOf('/') + 1), form).toString().getBytes("UTF-8");
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}
}
