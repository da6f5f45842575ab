/*
 * Runs one backend request per call on a new thread, parses the reply as JSON and turns it into an
 * InterstitialMessage for the handler.
 */
package com.pribelix.android.interstitial;

import com.pribelix.android.library.OLSettings;

import org.json.JSONObject;

/**
 * Fetches interstitials from the library's backend.
 */
public class OLAndroidInterstitialLibrary {

	/**
	 * Asks the backend for the placement's interstitial with the app key and tracking id, off the
	 * calling thread. A failed request or a reply without htmlContent, messageContent or pHash
	 * goes to onFailure.
	 */
	public static void getInterstitial(final OLSettings settings, final String placement, final InterstitialMessageHandler handler) {
		// Each call starts its own thread with no pooling, so concurrent calls run in parallel and
		// their handlers may fire in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				InterstitialMessage message;
				try {
					JSONObject reply = new JSONObject(settings.requestBackend("interstitial", "app_key", settings.getAppKey(),
							"tracking_id", settings.getTrackingId(), "placement", placement));
					message = new InterstitialMessage(reply.getString("htmlContent"),
							reply.getString("messageContent"), reply.getString("pHash"));
				} catch (Exception e) {
					handler.onFailure(e);
					return;
				}
				// onSuccess is called outside the try, so an exception thrown by the handler
				// itself is not reported back to it as onFailure; it escapes the thread instead.
				handler.onSuccess(message);
			}
		}).start();
	}
}
