/*
 * Callback pair for one interstitial fetch; exactly one of the two methods runs per request.
 */
package com.pribelix.android.interstitial;

/**
 * Receives the result of OLAndroidInterstitialLibrary.getInterstitial, on a background thread.
 */
public interface InterstitialMessageHandler {

	void onSuccess(InterstitialMessage message);

	void onFailure(Throwable e);
}
