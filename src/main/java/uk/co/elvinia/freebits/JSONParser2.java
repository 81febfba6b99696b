/*
 * Carries the app's form requests over HttpURLConnection and parses the reply as one JSON object.
 * Any failure on the way, from encoding to a reply that isn't JSON, is logged and becomes an empty
 * object.
 */
package uk.co.elvinia.freebits;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class JSONParser2 {

	// Sends the params form-encoded in the request's body (the app only POSTs)
	// and returns the JSON object that the server answered, or an empty one on failure.
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			StringBuilder query = new StringBuilder();
			for (NameValuePair pair : params) {
				// An ampersand goes before every pair but the first, so two params give
				// name=a&pass=b with no trailing separator.
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Without output enabled, getOutputStream refuses to give a stream for the body.
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes this throw, which lands in the catch and yields the empty
			// object.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder json = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				json.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(json.toString());
		} catch (Exception e) {
			Log.e("JSON Parser", "Request to " + url + " failed: " + e.toString());
			return new JSONObject();
		}
	}
}
