// Stand-in for two servers that are not rebuilt here: the interstitial library's ad backend and
// Facebook's Graph API "/me". One small JDK HTTP server on 127.0.0.1 (a free port):
// - GET /interstitial?app_key=..&tracking_id=..&placement=..: a small page built from the
//   placement and key, as JSON {htmlContent, messageContent, pHash}; pHash is the page's hash.
// - GET /event?...: answers OK.
// - GET /me?access_token=..: a profile built from the token, which reads "field=value;..."
//   (e.g. "id=42;first_name=Ann"); a missing token gets 400.
// It keeps each request's parameters, by path (getRequests). The library reaches it through
// OLSettings.setBaseUrl(getUrl()); a run maps https://graph.facebook.com to getUrl() itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	private final HttpServer mServer;
	private final List<Map<String, String>> mRequests = new ArrayList<Map<String, String>>();

	public StandInServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/interstitial", exchange -> {
			Map<String, String> query = query(exchange);
			String page = "<html><body><h1>" + query.get("placement") + "</h1><p>App key "
					+ query.get("app_key") + "</p></body></html>";
			reply(exchange, 200, json("htmlContent", page, "messageContent", query.get("placement"),
					"pHash", Integer.toHexString(page.hashCode())));
		});
		mServer.createContext("/event", exchange -> {
			query(exchange);
			reply(exchange, 200, "OK");
		});
		mServer.createContext("/me", exchange -> {
			String token = query(exchange).get("access_token");
			if (token == null || token.isEmpty()) {
				// The error here is a plain string; the Graph API answers with an error object
				// that holds a message, type and code.
				reply(exchange, 400, json("error", "An access token is required"));
				return;
			}
			List<String> profile = new ArrayList<String>();
			for (String field : token.split(";")) {
				String[] pair = field.split("=", 2);
				profile.add(pair[0]);
				profile.add(pair.length > 1 ? pair[1] : "");
			}
			reply(exchange, 200, json(profile.toArray(new String[0])));
		});
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The parameters of each request to path (e.g. "/event"), oldest first. */
	public List<Map<String, String>> getRequests(String path) {
		List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
		synchronized (mRequests) {
			for (Map<String, String> request : mRequests) {
				if (path.equals(request.get("path"))) {
					requests.add(request);
				}
			}
		}
		return requests;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The request's parameters and its path, which are kept. */
	private Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		query.put("path", exchange.getRequestURI().getPath());
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], "UTF-8"),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		synchronized (mRequests) {
			mRequests.add(query);
		}
		return query;
	}

	private static String json(String... keysAndValues) {
		try {
			JSONObject object = new JSONObject();
			for (int i = 0; i < keysAndValues.length; i += 2) {
				object.put(keysAndValues[i], keysAndValues[i + 1]);
			}
			return object.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
