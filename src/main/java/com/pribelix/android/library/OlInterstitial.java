/*
 * Fetches interstitial content for a placement and shows it once its HTML has been preloaded.
 * usePlacement saves the tracking ID in shared preferences and checks the app key length. It then
 * asks the interstitial library for content. On success, displayInterstitial starts a 2.5 s stall
 * timer and loads the HTML into an off-screen WebView on the UI thread. At 100% progress, the
 * HTML, message content and hash are put on the caller's intent and that activity is started once.
 * mContext, preloadTimeout, currentRetrys and interstitialStarted are shared across these calls.
 * registerForAppOpen must run before appOpenInterstitialPlacement has any effect.
 */
package com.pribelix.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.CountDownTimer;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribelix.android.interstitial.InterstitialMessage;
import com.pribelix.android.interstitial.InterstitialMessageHandler;
import com.pribelix.android.interstitial.OLAndroidInterstitialLibrary;

public class OlInterstitial {
	String TAG = "OLAL-Lib " + this.getClass().getName();
	public static final String PLACEMENT_STORE_LAUNCH = "Store Launch";
	public static final String PLACEMENT_APP_OPEN = "App Open";
	public static final String PLACEMENT_PUSH_OPEN = "Push Open";
	public static final String PLACEMENT_FEEDBACK = "Feedback";
	public static final String PLACEMENT_1 = "Placement 1";
	public static final String PLACEMENT_2 = "Placement 2";
	public static final String PLACEMENT_3 = "Placement 3";
	public static final String PLACEMENT_4 = "Placement 4";
	public static final String PLACEMENT_5 = "Placement 5";
	
	/**
	 * Null until registerForAppOpen runs; while it is null, appOpenInterstitialPlacement does
	 * nothing.
	 */
	Intent mAppOpenInterstitial;
	
	/**
	 * Extra keys under which the preloaded HTML, the message content and the hash are passed to
	 * the started activity.
	 */
	public static final String HTML_CONTENT = "htmlContent";
	public static final String MESSAGE_CONTENT = "messageContent";
	public static final String PHASH = "pHash";

	/**
	 * Set by usePlacement and later cast to Activity, so the context given there must be an
	 * Activity for display to work.
	 */
	Context mContext;
	
	/**
	 * Writes the key into the shared settings instance, which later calls read through
	 * settings.getAppKey().
	 */
	void init(Context context, String appkey){
	    OLSettings.getInstance(context).setAppKey(appkey);
	}
	
	public void registerForAppOpen(Intent appOpenInterstitial, String appkey, Context context){
		init(context, appkey);
		// setFlags replaces all flags, so this NEW_TASK flag is itself replaced by SINGLE_TOP when
		// the interstitial is finally started.
		appOpenInterstitial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mAppOpenInterstitial = appOpenInterstitial;

	}

	//implicit usage of app open placement:
	void appOpenInterstitialPlacement(Context context){
		if (mAppOpenInterstitial != null){
			
			OLSettings settings = OLSettings.getInstance(context);
			
			// The tracking ID and app key come from the shared settings, where an earlier init or
			// usePlacement stored them.
			usePlacement(settings.getTrackingId(), PLACEMENT_APP_OPEN, settings.getAppKey(), mAppOpenInterstitial, context);
		}
	}
		
	public void usePlacement(String trackingId, String placement, String appKey, final Intent interstitialIntent, Context context){
		
		Log.d(TAG, "usePlacement, trackingId: " + trackingId + ", placement: " +  placement + ", appKey: " + appKey);
	    init(context, appKey);
		mContext = context;
		
		
		// trackingId must not be null because length() is called on it. An empty ID leaves both
		// stored IDs unchanged.
		SharedPreferences myPrefs = this.mContext.getSharedPreferences("OL_Prefs_Keys", Context.MODE_PRIVATE);
		
		// Store a given tracking ID, remembering the previous one
		if (trackingId.length() != 0) {

			SharedPreferences.Editor editor = myPrefs.edit();
			
			// check if tracking id is a new one
			if (!trackingId.equals(myPrefs.getString("OL_Tracking_ID", "")))
				editor.putString("OL_Prev_Tracking_ID",
					myPrefs.getString("OL_Tracking_ID", ""));
			
			// For example, with "A" stored and "B" given, the previous ID becomes "A" and the
			// current one "B". Giving "A" again leaves the previous ID as it was.
			editor.putString("OL_Tracking_ID", trackingId);
			editor.apply();
		}
				
		Log.d(TAG, "usePlacement: Validate app key length..");
		 // check if valid app key length before make the call
	    if (OlAndroidLibrary.validateAppKeyLength(appKey)) {
	           
	    	OLSettings settings = OLSettings.getInstance(context);
			Log.d(TAG, "usePlacement: About to retrieve interstitial from backend..");
			
	        // Get the interstitial and delay until everything is retrieved before display
			OLAndroidInterstitialLibrary.getInterstitial(settings, placement, new InterstitialMessageHandler() {	        	
				@Override
	            public void onSuccess(InterstitialMessage message) {		                
		               Log.d(TAG, "usePlacement: About to display interstitial..");
		               
		               // displayInterstitial posts its work to the UI thread itself, so the thread
		               // this callback runs on does not matter.
		               displayInterstitial(message, interstitialIntent);
	            }
	            @Override
	            public void onFailure(Throwable e) {
	            	// On failure the error is only logged and nothing is shown.
	            	Log.e(TAG, "Failed to retrieve interstitial content from remote server: " + e.getMessage());
	            }
	        });
				  
			} else {
				    Log.i(TAG, "OlAndroidLibrary: ###ERROR### - INVALID APP KEY - Get Interstitial not executed");
			}
		    
		}
	
	public String getI() throws Exception{
		throw new Exception();
	}
	
	/**
	 * Counts reloads within one display. It is reset to 0 in displayInterstitial and capped at 5
	 * by the timer.
	 */
	int currentRetrys;
	/**
	 * Holds the current stall timer. Each WebView's progress or load error cancels whichever timer
	 * is stored here.
	 */
	CountDownTimer preloadTimeout;
	/**
	 * Set when a WebView of this display starts the activity, so the WebView of another try that
	 * reaches 100% too does not start it again; reset in displayInterstitial.
	 */
	boolean interstitialStarted;
	
	// reloads the webview when preloading stalls, up to 5 times
	CountDownTimer createProgressTimeout(final InterstitialMessage message, final Intent intent){
		// A single 2500 ms interval, so onFinish fires 2.5 s after start unless the timer is
		// cancelled. For example, with no progress at all, reloads happen at 2.5 s and so on until
		// currentRetrys reaches 5. After that no reload happens.
		return new CountDownTimer(2500, 2500) {
		     public void onTick(long millisUntilFinished) {}
		     public void onFinish() {
		    	if (currentRetrys < 5){
					Log.v(TAG, "Webview preloading timed out.");
					currentRetrys++;
					// The reload does not start a timer. Only a progress report below 100 from a
					// WebView creates the next one.
					loadInterstitialWebview(message, intent);
		    	}
		     }
		  };
	}
	
	private void displayInterstitial(final InterstitialMessage message, final Intent intent){
		Log.d(TAG, "displayInterstitial: Display interstitial on android UI Thread..");
		// Throws ClassCastException if usePlacement was given a context that is not an Activity.
		Activity activity = (Activity) mContext;	
		
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	
	        	// timeouts 			
	        	currentRetrys = 0;
	        	interstitialStarted = false;
	        	
	        	Log.d(TAG, "Attempting to create interstitial preload timer.");
				// The timer starts before the load, so a WebView that never reports progress still
				// triggers a reload.
				preloadTimeout = createProgressTimeout(message, intent);
        		Log.d(TAG, "Created interstitial preload timer");
				preloadTimeout.start();
				Log.d(TAG, "Started interstitial preload monitor.");

				loadInterstitialWebview(message, intent);
	        }
	    });	
	}

    void loadInterstitialWebview(final InterstitialMessage message, final Intent intent){
		Log.d(TAG, "displayInterstitial: Get activity from context..");
		
		Activity activity = (Activity) mContext;	
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
	    	
	    	final String htmlContent = message.getHtmlContent();
	    	Log.d(TAG, "displayInterstitial: HTML content: " + htmlContent);
	    	
	        // A new WebView is created on each try and never added to a layout; it only preloads
	        // the content.
	        final WebView webView = new WebView(mContext);			

			webView.setWebChromeClient(new WebChromeClient() {				
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
    				Log.d(TAG, "displayInterstitial: Webview progress changed: " + newProgress);
            		
					// Any progress cancels the stored timer, even when it comes from the WebView
					// of an earlier try.
					preloadTimeout.cancel();
					
    				if (newProgress == 100){
    					Log.d(TAG, "displayInterstitial: Webview progress done: " + newProgress);
    					
    					//Pass html content to the hosting Activity
    					intent.putExtra(HTML_CONTENT, htmlContent);
    					
    					intent.putExtra(MESSAGE_CONTENT, message.getMessageContent());
    	            	intent.putExtra(PHASH, message.getPhash());
    	                
    	                // This replaces every earlier flag on the intent, including NEW_TASK from
    	                // registerForAppOpen.
    	                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    												
    					Log.d(TAG, "displayInterstitial: Start webview activity to display preloaded content..");
    	                // Several tries can reach 100%; the flag lets only the first one start the
    	                // activity.
    	                if (!interstitialStarted) {
    	                	interstitialStarted = true;
    	                	mContext.startActivity(intent);
    	                }
    				}
    				
    				else {
    					//progress made, restart the preload timeout
    					preloadTimeout = createProgressTimeout(message, intent);
    					preloadTimeout.start();
    				}
    				
				}
			});
			
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
	         		Log.w(TAG, "Received error in web view client" + description);	        
	         		
					// After an error the timer is cancelled and no reload follows unless a later
					// progress report starts a new one.
					preloadTimeout.cancel();
	         		
	         	}
				
				@Override
				public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
	         		Log.w(TAG, "Received ssl error in web view client" + error);	         		
	         	}
				
	        });
			
			Log.d(TAG, "displayInterstitial: loadDataWithBaseURL: Preload html content in webview..");
			// The asset base URL makes relative references in the HTML resolve against the app's
			// bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
	    }
	    });

		
	}
	
}
