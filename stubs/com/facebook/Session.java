// Stand-in for the Facebook SDK's login session (a sign-in service, not rebuilt here). Opening
// starts a login activity for result; the result handed to onActivityResult opens the session
// with the token and permissions that the login activity returned (extras "access_token" and
// "permissions"), or fails it. Each state change reaches the registered callbacks.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static Session sActiveSession;

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private List<String> mPermissions = new ArrayList<String>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        /**
         * The context is ignored, so no cached token is loaded, unlike the SDK's builder.
         */
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        final Activity mActivity;
        List<String> mPermissions = new ArrayList<String>();
        StatusCallback mCallback;

        public OpenRequest(Activity activity) {
            mActivity = activity;
        }

        public void setPermissions(List<String> permissions) {
            mPermissions = permissions;
        }

        public void setCallback(StatusCallback callback) {
            mCallback = callback;
        }
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * allowLoginUI is ignored and the login activity always starts, while the SDK opens without a
     * cached token only when login UI is allowed.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Builder(activity).build();
        setActiveSession(session);
        OpenRequest request = new OpenRequest(activity);
        request.setCallback(callback);
        session.openForRead(request);
        return session;
    }

    /**
     * No state check here; the SDK throws when asked to open a session that is already open.
     */
    public void openForRead(OpenRequest request) {
        if (request.mCallback != null) {
            mCallbacks.add(request.mCallback);
        }
        setState(SessionState.OPENING, null);
        Intent login = new Intent(ACTION_LOGIN);
        login.putStringArrayListExtra("permissions", new ArrayList<String>(request.mPermissions));
        request.mActivity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            mAccessToken = token;
            List<String> granted = data.getStringArrayListExtra("permissions");
            mPermissions = granted == null ? new ArrayList<String>() : granted;
            setState(SessionState.OPENED, null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Login cancelled"));
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Login failed"));
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mPermissions = new ArrayList<String>();
        if (sActiveSession == this) {
            sActiveSession = null;
        }
        setState(SessionState.CLOSED, null);
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public List<String> getPermissions() {
        return mPermissions;
    }

    private void setState(SessionState state, Exception exception) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, exception);
        }
    }
}
