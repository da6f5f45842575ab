/*
 * Process-wide singleton that keeps the app key and base URL in memory and reads the tracking id
 * from SharedPreferences on every call. requestBackend builds a GET URL from the base URL, a path
 * and name/value pairs, accepts only status 200 and returns the body as UTF-8 text; the
 * interstitial and event senders call it from their own threads.
 */
package com.pribelix.android.library;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The library's settings, one per app: the app key, the tracking id that usePlacement stores, and
 * the backend's base URL, through which every backend request goes.
 */
public class OLSettings {

	/**
	 * Created lazily under the class lock in getInstance; nothing in this class resets it, so
	 * settings outlive any one caller.
	 */
	private static OLSettings _instance;
	private Context mContext;
	private String mAppKey;
	private String mBaseUrl;

	/**
	 * Each call keeps the given context's application context, which reads the stored tracking id.
	 */
	public static synchronized OLSettings getInstance(Context context) {
		if (_instance == null) {
			_instance = new OLSettings();
		}
		if (context != null) {
			// A null context keeps the previously stored one; taking the application context
			// avoids holding on to an activity.
			_instance.mContext = context.getApplicationContext();
		}
		return _instance;
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public String getTrackingId() {
		// Read fresh each time, so a tracking id stored after getInstance is seen at once; an
		// absent id gives an empty string.
		return mContext.getSharedPreferences("OL_Prefs_Keys", Context.MODE_PRIVATE).getString("OL_Tracking_ID", "");
	}

	/**
	 * The backend's base URL, e.g. "http://127.0.0.1:8080". While it is unset every request fails.
	 */
	public void setBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	/**
	 * GETs path from the backend with the given query parameters (name, value, name, value...)
	 * and returns the reply's body. Blocks, so it must run off the main thread.
	 */
	public String requestBackend(String path, String... params) throws IOException {
		if (mBaseUrl == null) {
			throw new IOException("The backend's base URL is not set");
		}
		StringBuilder url = new StringBuilder(mBaseUrl).append('/').append(path);
		// params must come in name/value pairs; an odd count makes params[i + 1] throw
		// ArrayIndexOutOfBoundsException. Only values are URL-encoded (a space becomes '+') and a
		// null value is sent empty, e.g. path "event" with ("event", "Pause", "url", null) gives
		// the base URL plus "/event?event=Pause&url=".
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			int status = connection.getResponseCode();
			// Only 200 passes; any other status, including other 2xx codes, becomes an IOException
			// carrying the status and path.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Backend answered " + status + " for " + path);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			// Runs on both the return and the throw path, so the connection is released either
			// way.
			connection.disconnect();
		}
	}
}
