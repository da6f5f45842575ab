package com.ralnevan.ww.a5225.tf2_Android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pribelix.android.library.OlAndroidLibrary;

import java.io.IOException;

/**
 * Fragment around a WebView that is inflated and loaded before the fragment is attached; it adds
 * itself to the container only when the page has fully loaded.
 */
public class OLWebViewFragment extends Fragment  {
	final String TAG = this.getClass().getName();
	
	FragmentManager mFragmentManager;
	WebView mWebView;
	ViewGroup mViewGroup;
	/**
	 * Set when the fragment resumes. Until then link clicks are only logged as events and not
	 * followed.
	 */
	boolean mIsLoadingFinished;
	/**
	 * Set after the first 100% progress, so a repeated 100 callback does not add the fragment
	 * again.
	 */
	boolean mIsFragmentAddAttempted;
	/**
	 * Filled in by a background thread started from onCreateView, so it can still be null when
	 * placeholders are replaced; it is then filled in as empty.
	 */
	String mIDFA;
	Context mContext;
	String _myPackageName;
	String _myAppKey;
	
	
	private String getMyPackageName() {
		if(_myPackageName == null ) {
			_myPackageName =  getClass().getPackage().getName();
		}
		return _myPackageName;
	}
	
	private String getMyAppKey() {
		if(_myAppKey == null ) {
			_myAppKey = OlAndroidLibrary.getInstance().getAppKey(getActivity().getBaseContext());
		}
		return _myAppKey;
	}
	
	
	/**
	 * At onCreate, we preload the WebView since it is a time consuming
	 * operation.  We do not immediately add the WebView to the fragment view
	 * hierarchy.  
	 */
	void preloadWebView( LayoutInflater inflater, ViewGroup viewGroup, 
		   String htmlContent, final String phash,
		   FragmentManager fm, String appKey) {
		
		// Stored first so that getMyAppKey does not have to call getActivity(), which is null
		// while the fragment is not attached.
		this._myAppKey = appKey;

		int webviewFragmentId = OLInterstitialActivity.getResourceIdByName(getMyPackageName() , "layout", "ol_webview_fragment") ;
		// attachToRoot is false: the container only supplies layout params, and onCreateView hands
		// the view to the fragment later.
		mWebView = (WebView) inflater.inflate( webviewFragmentId, viewGroup, false);
		mViewGroup = viewGroup;

		mWebView.getSettings().setJavaScriptEnabled(true);
		// The default background is white.  This makes a time delay less apparent
		// between when window is popped and the contents are rendered.
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		// In order to detect user interaction within the WebView we have to set
		// this to custom web view client.  In particular, we use
		// shouldOverrideUrLoading.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				boolean isOverrideUrl = false;
				FragmentActivity fa = getActivity();
					
				if(fa == null) {
					Log.e(TAG , "getActivity returned null" );
				} else {
					OlAndroidLibrary.getInstance().registerAppEvent( getMyAppKey(), "Click", urlNewString, fa.getBaseContext(), phash );
				}

				// We only act if loading has been finished.  This will ignore user
				// interaction within the WebView before it is fully created, which
				// could be bogus.
				if (mIsLoadingFinished) {
					
					// Placeholder URLs are rewritten, loaded in the WebView, and the activity is
					// closed.
					if ( urlNewString.contains("{tracking_id}") ||  urlNewString.contains("%7Btracking_id%7D") ) {
						urlNewString = replacePlaceholders(urlNewString , phash );
						isOverrideUrl = true;
					}  

					// Callback markers are checked first. A URL with both a marker and a
					// placeholder is loaded without finishing the activity, yet true is still
					// returned.
					if (urlNewString.contains("&install_callback=") 
							|| urlNewString.contains("_callback_")) 
					{
						// If it is a callback, we let the WebView handle it.
						mWebView.loadUrl(urlNewString);
					} else if (isOverrideUrl){
						mWebView.loadUrl(urlNewString);
						if(fa != null) {
							fa.finish();
						}

					} else if (urlNewString.startsWith("market://") || urlNewString.startsWith("pribelix://")) {
						// Market and pribelix links are handed to Android with an
						// intent.  This happens when the user clicks on the install
						// badge.
						isOverrideUrl = true;
						handleUserInteraction(urlNewString);
					}

				}
				// False lets the WebView load the URL normally.
				return isOverrideUrl;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(TAG, "Error occurred when loading interstitial content: "
						+ description);
				Log.e(TAG, failingUrl);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			// Only add the WebView as a fragment when the full content is loaded.
			public void onProgressChanged(WebView view, int progress) {
				// The flag below is set even when the transaction throws, so a failed add is never
				// retried.
				if (progress == 100) {
					if( ! mIsFragmentAddAttempted) {
						try {
						
							int fragmentContainerId = OLInterstitialActivity.getResourceIdByName( getMyPackageName(), "id", "fragment_container");		
	
							// The WebViewFragment is created programmatically, so it is
							// added to the container with a transaction.
							mFragmentManager.beginTransaction()
							.add( fragmentContainerId, OLWebViewFragment.this)
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
						} catch (Exception e) {
							Log.w(TAG, "Error occured when trying to add the webview for display.", e);
								
						}
						mIsFragmentAddAttempted = true;
					}
				}
			}
		});
		// Assigned before loading starts, so it is set by the time progress reaches 100.
		mFragmentManager = fm;

		// Load the HTML data into the WebView.  This starts the process of
		// fetching all the image resources.
		mWebView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);

	} 



	/**
	 * If the user pressed a link, we close the interstitial activity.  If the
	 * link is for installing an app, we open the Google Play Store Android app.
	 * And then close.  If we cannot open the Google Play store Android app, we
	 * open a browser to it.
	 */
	void handleUserInteraction(String urlNewString) {
		if (urlNewString.endsWith("in-app.purchase")) {
			// In-app purchase links only close the interstitial.
			getActivity().finish();
		} else if (urlNewString.startsWith("pribelix://")) {
			// Other pribelix links open the app that handles them, if one is installed.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString)));
			} catch (ActivityNotFoundException anfe) {
				Log.w(TAG, "No app handles " + urlNewString);
			}
			getActivity().finish();
		} else if  (urlNewString.startsWith("market://") ) {
			Log.i(TAG, "Hanlding market URL with Intent: " + urlNewString);
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				// We might be running on a non-Google Play device.
				Log.w(TAG, "The device does not have Google Play installed."); 
				urlNewString = urlNewString.replace("market://", "https://play.google.com/store/apps/");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
				startActivity(intent);
			}
			// The activity closes after either intent is started.
			getActivity().finish();
		}
	}
	
	/**
	 * Fills tracking id, app key, phash and advertising id into both "{name}" and percent-encoded
	 * "%7Bname%7D" forms. The tracking id and advertising id are URI-encoded; app key and phash
	 * are inserted as they are.
	 */
	String replacePlaceholders(String urlNewString, final String phash) {
		
		String urlWithExtraArgs = urlNewString;
		String trackingid = Uri.encode (OlAndroidLibrary.getInstance().getTrackingId() ) ;
		String portfolioid = Uri.encode( this.mIDFA == null ? "" : this.mIDFA );
		
		urlWithExtraArgs = urlWithExtraArgs.replace("{tracking_id}", trackingid);
		urlWithExtraArgs = urlWithExtraArgs.replace("{app_key}", getMyAppKey() )
		                                   .replace("{phash}", phash)
										   .replace("{portfolio_id}", portfolioid)
		                                    
		                                   .replace("%7Btracking_id%7D", trackingid)
		                                   
		                                   ;
		
		urlWithExtraArgs = urlWithExtraArgs.replace("%7Bapp_key%7D", getMyAppKey() )
										   .replace("%7Bphash%7D", phash)
		                                   .replace("%7Bportfolio_id%7D", portfolioid)
		                                   ; 
		                                                                                       
		Log.v(TAG, "Replacing: " + urlNewString);
		Log.v(TAG, "With     : " + urlWithExtraArgs);
		return urlWithExtraArgs;
	}
	

	/**
	 * Immediately returns the preloaded WebView when asked to create the view.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Started here rather than in preloadWebView because getActivity() is non-null only once
		// the fragment is attached.
		loadIDFA();
		
		// Each side gets a tenth of the container; a 1080x1920 container gets 108 left and right
		// and 192 top and bottom.
		int hPadding = container.getWidth() / 10;
		Log.v(TAG, "hPadding: " + hPadding);
		int vPadding = container.getHeight() / 10;
		Log.v(TAG, "vPadding: " + vPadding);
		container.setPadding(hPadding, vPadding, hPadding, vPadding);

		return mWebView;
	}

	/**
	 * Makes the activity window fullscreen and marks loading as finished.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Loading counts as finished on resume rather than on a page event: the fragment is added
		// only after progress reached 100.
		loadingFinished();
	}

	/**
	 * Called when the loading of the web view contents is finished.  At this
	 * point we :
	 * 
	 * 1. Show the dismiss button.
	 * 
	 * 2. Set the background of the web view to opaque white.
	 */
	void loadingFinished() {
		int dismissInterstitialImageId = OLInterstitialActivity.getResourceIdByName( getMyPackageName(),"id", "dismissInterstitialImage");
		FragmentActivity fa = getActivity();
		
		if(fa == null) {
			Log.e(TAG , "getActivity returned null" );
		} else {
			View v = fa.findViewById(dismissInterstitialImageId);
			v.setVisibility(View.VISIBLE);
			v.bringToFront();
		}

		// With no web view to show, the activity is closed.
		if ( mWebView == null ) {
			Log.e(TAG, "mWebView is null");
			if(fa != null) {
				fa.finish();
			}
		} else {
			mWebView.setBackgroundColor( Color.WHITE);
		}
		
		mIsLoadingFinished = true;
	}
	

	
	/**
	 * Fetches the advertising id on a background thread.
	 */
	void loadIDFA() {
		// The thread keeps the application context, not the activity. Each call starts a new
		// thread.
		mContext = getActivity().getApplicationContext(); 
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "Getting IDFA");
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(mContext);
					mIDFA = adInfo.getId();
					Log.v(TAG, "Got IDFA: " + mIDFA);
				} catch (IllegalStateException ie) {
					Log.e(TAG, "Error getting IDFA", ie);
				} catch (IOException ie) {
					Log.e(TAG, "Error getting IDFA: " + ie.getMessage(), ie);
				} catch (GooglePlayServicesRepairableException ie) {
					Log.e(TAG, "Error getting IDFA: " + ie.getMessage(), ie);
				} catch (GooglePlayServicesNotAvailableException ie) {
					Log.e(TAG, "Error getting IDFA: " + ie.getMessage(), ie);
				}
			}
		}).start();
		
	}
}
