/*
 * Shows an HTML interstitial whose content and hash arrive as intent extras, inside a web view
 * fragment that is preloaded and added once loading completes. Layout and view ids are looked up
 * by name through reflection on the package's R class. onResume hides the dismiss view, and the
 * fragment later shows it and sets mIsLoadingFinished. dismissInterstitial checks that flag before
 * closing and reporting a Close event. Resume and pause are reported to the library under the app
 * key.
 */
package com.ralnevan.ww.a5225.tf2_Android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pribelix.android.library.OlAndroidLibrary;

public class OLInterstitialActivity extends FragmentActivity {
	
	OLWebViewFragment mWebViewFragment;
	String mPhash;
	String _myPackageName;
	String _myAppKey;
	
	
	private String getMyPackageName() {
		if(_myPackageName == null ) {
			// Cached package of this class, used as the package whose R class holds the resources.
			_myPackageName =  getClass().getPackage().getName();
		}
		return _myPackageName;
	}
	
	private String getMyAppKey() {
		if(_myAppKey == null ) {
			// Fetched from the library once and reused for every event this activity reports.
			_myAppKey = OlAndroidLibrary.getInstance().getAppKey(getApplicationContext());
		}
		return _myAppKey;
	}
	
	
	/**
	 * When the activity is created, set content and load data in the web view,
	 * except if there is saved data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		int interstitialActivityId = getResourceIdByName(getMyPackageName() , "layout", "ol_interstitial_activity");
		setContentView(interstitialActivityId);

		// Only a fresh launch builds and preloads the fragment; a recreated activity takes back the
		// fragment that the fragment manager restored, if it had been added.
		if (savedInstanceState == null) {
			String htmlContent = null;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				htmlContent = extras.getString("htmlContent");
				mPhash = extras.getString("pHash");
			}
			
			mWebViewFragment = new OLWebViewFragment();
			int fragmentContainerId =	getResourceIdByName( getMyPackageName(),"id", "fragment_container");
			ViewGroup v = findViewById(fragmentContainerId);
			// Passes the fragment manager and app key so the fragment can add itself once the page
			// reaches full progress.
			mWebViewFragment.preloadWebView(getLayoutInflater(), v, htmlContent, mPhash, getSupportFragmentManager(), getMyAppKey());
					
		} else {
			// The hash is read from the intent again because mPhash is not kept in the saved
			// bundle.
			mPhash = getIntent().getStringExtra("pHash");
			mWebViewFragment = (OLWebViewFragment) getSupportFragmentManager().findFragmentById(getResourceIdByName(getMyPackageName(), "id", "fragment_container"));
		}
	} 
	
 
	public void dismissInterstitial(View v) {
		// Taps are ignored until the fragment marks loading finished. After that, finish is
		// requested and a Close event is registered with the hash.
		if(mWebViewFragment.mIsLoadingFinished) {
			this.finish();
			OlAndroidLibrary.getInstance().registerAppEvent(getMyAppKey(), "Close", "", getBaseContext(), mPhash);
		} 
	}

	/**
	 * Hides the dismiss button until the web view has finished loading.
	 */
	@Override
	public void onResume() {
		super.onResume();
		int dismissId = getResourceIdByName(getMyPackageName(), "id", "dismissInterstitialImage");
		View dismissView  = findViewById(dismissId);
		// Hidden on every resume; the fragment's loadingFinished makes it visible again.
		dismissView.setVisibility( View.INVISIBLE);
		OlAndroidLibrary.getInstance().registerResume(getMyAppKey(), this);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        OlAndroidLibrary.getInstance().registerPause(getMyAppKey(), this);
        
    }


	/**
	 * Finds the nested class of packageName.R named className and reads its static int field name.
	 * For example, ("...", "id", "fragment_container") matches R$id. Returns 0 when the class or
	 * field is missing, since each exception is only printed.
	 */
	public static int getResourceIdByName(String packageName, String className, String name) {
		int id = 0;
		
		try {
            Log.v("OLLib", "OLInterstitial resource loader attemping to load from r class:"+packageName+".R");
            Class<?>[] classes = Class.forName(packageName + ".R").getClasses(); 
            Class<?> desireClass = null; 

            for (int i = 0; i < classes.length; ++i) {
                // Nested class names look like pkg.R$id, so only the part after the dollar sign is
                // compared.
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                   desireClass = classes[i]; 
                    break;
                } 
            } 

            if (desireClass != null) 
                id = desireClass.getField(name).getInt(desireClass); 
        } catch (ClassNotFoundException e)   { e.printStackTrace(); 
        } catch (IllegalArgumentException e) { e.printStackTrace(); 
        } catch (SecurityException e)        { e.printStackTrace(); 
        } catch (IllegalAccessException e)   { e.printStackTrace(); 
        } catch (NoSuchFieldException e)     { e.printStackTrace();
        } 
		
		return id; 
		
	}
	
}
