/*
 * Singleton facade over OlInterstitial that reads settings through OLSettings and posts lifecycle
 * events to the backend's event path, each on its own thread. registerResume and registerPause
 * both send an event; only the first registerResume of an instance also triggers the app-open
 * placement.
 */
package com.pribelix.android.library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The library's entry point, one per process: interstitials (from OlInterstitial) and the app
 * events that it sends to the backend.
 */
public class OlAndroidLibrary extends OlInterstitial {

	private static OlAndroidLibrary _instance;
	/**
	 * Set by the process's first registerResume, which is the app opening.
	 */
	private boolean mAppOpened;

	public static synchronized OlAndroidLibrary getInstance() {
		if (_instance == null) {
			_instance = new OlAndroidLibrary();
		}
		return _instance;
	}

	public static boolean validateAppKeyLength(String appKey) {
		// Checks only for null or empty; any non-empty key, even whitespace, passes.
		return appKey != null && appKey.length() > 0;
	}

	public String getAppKey(Context context) {
		return OLSettings.getInstance(context).getAppKey();
	}

	public String getTrackingId() {
		return OLSettings.getInstance(mContext).getTrackingId();
	}

	/**
	 * Sends the event with the tracking id to the backend, off the calling thread; a failure is
	 * logged.
	 */
	public void registerAppEvent(final String appKey, final String event, final String url, Context context, final String phash) {
		// Fetched on the caller's thread, so the given context refreshes the stored application
		// context before the request thread reads the tracking id.
		final OLSettings settings = OLSettings.getInstance(context);
		// Each event runs on its own thread, so two quick calls may reach the backend in either
		// order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					settings.requestBackend("event", "app_key", appKey, "tracking_id", settings.getTrackingId(),
							"event", event, "url", url, "phash", phash);
				} catch (Exception e) {
					Log.e(TAG, "Failed to register app event " + event + ": " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * The first call of the process is the app opening and shows the App Open placement.
	 */
	public void registerResume(String appKey, Activity activity) {
		registerAppEvent(appKey, "Resume", "", activity, "");
		if (!mAppOpened) {
			// Set before the placement call, so the flag stays true even if showing the placement
			// throws.
			mAppOpened = true;
			appOpenInterstitialPlacement(activity);
		}
	}

	public void registerPause(String appKey, Activity activity) {
		registerAppEvent(appKey, "Pause", "", activity, "");
	}
}
