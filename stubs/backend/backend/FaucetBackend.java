// Stand-in for the faucet backend at http://www.faucet-backend.example/frebt/ (signup.php, login.php,
// ecanalab.php, uscale.php), which can't be had here. It listens on 127.0.0.1 and answers requests by
// their path, so a run points the app's addresses at it with the JVM's http.proxyHost and http.proxyPort.
// Accounts are kept in memory; balances travel encrypted with the app's own AESencrypt.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import uk.co.elvinia.freebits.AESencrypt;

public class FaucetBackend {
	public static final int CLAIM_MINUTES = 30;
	public static final String VERSION = "1.0";

	private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // user name -> uid, password
	private final Map<String, Integer> balances = new HashMap<String, Integer>(); // uid -> satoshis
	private final HttpServer server;

	public FaucetBackend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/frebt/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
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
