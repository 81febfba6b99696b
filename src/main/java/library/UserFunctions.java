/*
 * Logs a user in by POSTing the user name and password as form fields to the backend's login page
 * through one JSONParser2, made per instance, and returns the parsed JSON answer.
 */
package library;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.elvinia.freebits.JSONParser2;

public class UserFunctions {
	private static String loginURL = "https://www.faucet-backend.example/frebt/login.php";
	private JSONParser2 jsonParser;

	public UserFunctions() {
		jsonParser = new JSONParser2();
	}

	public JSONObject loginUser(String username, String password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		// Gets an empty JSONObject back when the request or parsing fails.
		return jsonParser.makeHttpRequest(loginURL, "POST", params);
	}
}
