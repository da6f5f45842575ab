/*
 * Static relay from the host activity's onActivityResult to one registered listener; setting a new
 * listener replaces the old one and null unregisters it.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.content.Intent;

/**
 * Holds the one listener for activity results of the web UI's calls (such as a Facebook login).
 */
public class RalnevanWebManager {

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Static, so one listener is shared by every caller in the process.
     */
    private static ActivityResultListener activityResultListener;

    public static void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    /**
     * The activity hosting the web UI calls this from its own onActivityResult.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a listener the result is dropped silently.
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
