/*
 * Immutable value passed from getInterstitial to onSuccess, holding the three strings read from
 * the backend's JSON reply.
 */
package com.pribelix.android.interstitial;

/**
 * An interstitial as the backend sends it: its HTML, its message and the pHash that tags its
 * events.
 */
public class InterstitialMessage {

	/**
	 * All three fields are final and set only by the constructor, so an instance built on the
	 * request thread can be handed on unchanged.
	 */
	private final String mHtmlContent;
	private final String mMessageContent;
	private final String mPhash;

	public InterstitialMessage(String htmlContent, String messageContent, String phash) {
		mHtmlContent = htmlContent;
		mMessageContent = messageContent;
		mPhash = phash;
	}

	public String getHtmlContent() {
		return mHtmlContent;
	}

	public String getMessageContent() {
		return mMessageContent;
	}

	public String getPhash() {
		return mPhash;
	}
}
