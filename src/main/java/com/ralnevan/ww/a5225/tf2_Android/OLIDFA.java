/*
 * Fetches the device advertising id on a background thread through a lazily created singleton and
 * hands it to Unity. fetchIDFA and fetchAAID both store the activity's application context before
 * calling loadIDFA. loadIDFA starts a thread only while no id is cached. fetchAAID also stores a
 * Unity object and method name, and the thread sends the id to them once both are set. Failures
 * are logged and leave the id null, so a later call tries again.
 */
package com.ralnevan.ww.a5225.tf2_Android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class OLIDFA {
	
	static final String TAG = OLIDFA.class.getName();
	private static OLIDFA _instance;
	private String _idfa;
	private String _callbackObject;
	private String _callbackMethod;
	private Context _context;
	private Activity _activity;
	
	/**
	 * Lazily creates the shared instance that every static entry point works on.
	 */
	public static OLIDFA Instance() {
		if (_instance == null) {
			synchronized (TAG) {
				_instance = new OLIDFA();
			}
		}
		return _instance;
	}
	
	/**
	 * Null until a background lookup succeeds.
	 */
	public String getIDFA() {
		return this._idfa;
	}
	
	protected void setActivity(Activity activity) {
		this._activity = activity;		
		// The application context is what the lookup thread passes to AdvertisingIdClient.
		this._context = _activity.getApplicationContext();
	}
	
	protected void setCallbackObject(String callbackObj) {
		this._callbackObject = callbackObj;		
	}
	
	protected void setCallbackMethod(String callbackMethod) {
		this._callbackMethod = callbackMethod;
	}
	
	public static String IDFA() {
		return Instance().getIDFA();
	}
	
	public static void fetchIDFA(Activity activity){
		Log.i(TAG, "fetchIDFA");
		OLIDFA c = Instance();
		c.setActivity(activity);
		c.loadIDFA();
	}
	
	void loadIDFA() {
		// Does nothing once an id is cached. The lookup blocks, so it runs off the calling thread.
		if (this._idfa == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Getting IDFA");
					AdvertisingIdClient.Info adInfo;
					try {
						adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(_context);
						_idfa = adInfo.getId();
						Log.i(TAG, "Got IDFA: " + _idfa);
						// Only fetchAAID sets these names, so a fetchIDFA load reaches Unity only
						// if an earlier fetchAAID stored them.
						if (_callbackObject != null && _callbackMethod != null) {
							try {
								UnityPlayer.UnitySendMessage(_callbackObject, _callbackMethod, _idfa);
							} catch (Throwable e) {
								Log.e(TAG, "Error sending message to Unity: "
										+ e.getMessage(), e);
							}
						}
					} catch (IllegalStateException ie) {
						Log.e(TAG, "Error getting IDFA", ie);
					} catch (IOException ie) {
						Log.e(TAG, "Error getting IDFA: " + ie.getMessage(), ie);
					} catch (GooglePlayServicesRepairableException ie) {
						Log.e(TAG, "Error getting IDFA: " + ie.getMessage(),
								ie);
					} catch (GooglePlayServicesNotAvailableException ie) {
						Log.e(TAG, "Error getting IDFA: " + ie.getMessage(),
								ie);
					}
				}
			}).start();
		}
		
	}
	
	public static void fetchAAID(Activity activity, final String callbackObj, final String callbackMethod) {
		Log.i(TAG, "fetchAAID");
		OLIDFA c = Instance();
		c.setActivity(activity);
		// With no cached id, the callback target is stored and the thread sends the id when it
		// arrives.
		if (c.getIDFA() == null) {
			c.setCallbackObject(callbackObj);
			c.setCallbackMethod(callbackMethod);
			c.loadIDFA();
		} else {
			// A cached id is sent at once, and these callback names are not stored.
			try {
				UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, c.getIDFA());
			} catch (Throwable e) {
				Log.e(TAG, "Error sending message to Unity: " + e.getMessage(), e);
			}
			
		}
	}
	
}
