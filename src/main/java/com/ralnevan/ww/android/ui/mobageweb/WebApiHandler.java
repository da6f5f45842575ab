/*
 * Bridges web UI requests to FacebookLoginHelper: loginFacebook and logoutFacebook pass the
 * caller's ResultCallback along, and the two checked failures of the login call go to onError. The
 * constructor also stores the activity's PackageManager in a static field that isIntentAvailable
 * reads.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web API's entry for the activity hosting the web UI; each call answers through its
 * ResultCallback.
 */
public class WebApiHandler {

    public interface ResultCallback {
        void onResult(String status, JSONObject result);

        void onError(Exception e);
    }

    /**
     * Static and overwritten by every constructor, so isIntentAvailable uses the most recently
     * constructed handler's activity and needs one constructed first.
     */
    private static PackageManager packageManager;
    private final Activity activity;
    private final FacebookLoginHelper facebookLoginHelper = new FacebookLoginHelper();

    public WebApiHandler(Activity activity) {
        this.activity = activity;
        packageManager = activity.getPackageManager();
    }

    /**
     * params: "scope", the Facebook permissions asked for, comma-separated.
     */
    public void loginFacebook(HashMap<String, String> params, ResultCallback callback) {
        try {
            facebookLoginHelper.loginFacebook(activity, params, callback);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            callback.onError(e);
        }
    }

    public void logoutFacebook(ResultCallback callback) {
        FacebookLoginHelper.logoutFacebook(callback);
    }

    /**
     * Whether an activity answers the intent, through the package manager of the activity served.
     */
    static boolean isIntentAvailable(Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities in CATEGORY_DEFAULT, the ones a plain
        // startActivity could launch; an empty list means false.
        return !packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
