/*
 * Logs the user in through the Facebook SDK and reports the Graph profile to a result callback as
 * a status string plus JSON. "200" means success, "401" not authorized, "302" a response error and
 * "404" missing app or SDK. loginFacebook reuses an open session that already holds every
 * requested scope. Otherwise it closes that session and opens a new one with the old and new
 * permissions merged, and FacebookSessionCallback turns the session state into a result. If the
 * SDK classes cannot be loaded, it starts the Facebook app's proxy-auth activity with request code
 * 1234 and reads the result through an activity-result listener. fetchFacebookProfile performs the
 * /me request and maps its fields, and logoutFacebook closes the active session.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ralnevan.global.android.log.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseHandler;
import com.ralnevan.ww.android.network.HttpService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginHelper {

    static final String TAG = FacebookLoginHelper.class.getSimpleName();

    /**
     * "scope" in params is a comma-separated list. NameNotFoundException can escape only from the
     * package lookup in the missing-SDK fallback.
     */
    final void loginFacebook(final Activity activity, final HashMap<String, String> params, final WebApiHandler.ResultCallback callback) throws PackageManager.NameNotFoundException, JSONException {

        try {
            String facebookScope = params.get("scope");
            // With no scope the array stays empty, so the scope checks and merge below do nothing.
            // split does not trim, so "email, user_birthday" yields " user_birthday".
            String[] scopes = new String[0];

            if (facebookScope != null && facebookScope.length() > 0) {
                scopes = facebookScope.split(",");
            }

            // Installed before any login UI starts, so activity results reach the session. It
            // looks up the active session when each result arrives, which by then is the new
            // session set below.
            RalnevanWebManager.setActivityResultListener(new RalnevanWebManager.ActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
                }
            });

            Session session = Session.getActiveSession();
            List<String> newPermission = new ArrayList<String>();

            // start from the permissions already granted to the current session
            if (session != null) {
                // The granted permissions are copied before the old session is closed, so they can
                // be requested again on the new one.
                List<String> permissions = session.getPermissions();
                if (permissions != null) {
                    for (int count = 0; count < permissions.size(); count++) {
                        newPermission.add(permissions.get(count));
                    }
                }
            }

            // check the current session is available to use
            // if current session does not has required scope, we should close the current session and start a new session with new scope
            if (session != null && session.isOpened()) {
                boolean existingSession = true;
                // For example, a session holding [email] is reused for scope "email" but not for
                // "email,user_birthday".
                for (int i = 0; i < scopes.length; i++) {
                    if (!session.getPermissions().contains(scopes[i])) {
                        existingSession = false;
                        break;
                    }
                }

                if (existingSession) {
                    // The existing token is used directly and no login UI is shown.
                    fetchFacebookProfile(session.getAccessToken(), callback);
                    Logger.info(TAG, "Re-using existing Facebook session");
                    return;
                }
            }

            // Starting new facebook login session
            if (session != null) {
                // The old session's token is cleared before a new session replaces it as the
                // active one.
                session.closeAndClearTokenInformation();
            }

            // Built from the application context. The open request is bound to the activity, which
            // hosts the login UI.
            Session newSession = new Session.Builder(activity.getApplicationContext()).build();
            Session.setActiveSession(newSession);
            Session.OpenRequest request = new Session.OpenRequest(activity);

            //add scope with existing scope
            for (int count = 0; count < scopes.length; count++) {
                // Adds each scope only once. For example, existing [email] plus scopes [email,
                // user_birthday] gives [email, user_birthday].
                if (!newPermission.contains(scopes[count])) {
                    Logger.debug(TAG, "scope: " + scopes[count]);
                    newPermission.add(scopes[count]);
                }
            }

            SessionState state = newSession.getState();

            // The merged list is sent when there is one and the new session can still be opened,
            // that is, it is created and not yet opening. Otherwise openActiveSession shows the
            // login UI and no permission list is passed.
            if (newPermission.size() > 0 && (state == SessionState.CREATED || state == SessionState.CREATED_TOKEN_LOADED)) {
                request.setPermissions(newPermission);
                request.setCallback(new FacebookSessionCallback(callback));
                newSession.openForRead(request);
            } else {
                Session.openActiveSession(activity, true, new FacebookSessionCallback(callback));
            }

            // Logged once the login has been started, not when it completes.
            Logger.info(TAG, "Facebook class load is success");

        } catch (NoClassDefFoundError ndfe) {
            // Reached when Facebook SDK classes cannot be loaded at runtime.
            Logger.info(TAG, "Facebook class load is not success", ndfe);

            JSONObject error = new JSONObject();
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // The application ID comes from the manifest meta-data under the SDK's application-ID
            // key.
            String aid = applicationInfo.metaData.getString("com.facebook.sdk.ApplicationId");

            Logger.debug(TAG, "Client id : " + aid);
            Intent intent = new Intent();
            // Targets an explicit activity in the Facebook app package, with native single-sign-on
            // extras.
            intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
            intent.putExtra("client_id", aid);
            intent.putExtra("requestToken", "fb_native_sso");

            String facebookScope = params.get("scope");
            if (facebookScope != null && facebookScope.length() > 0) {
                intent.putExtra("scope", facebookScope);
            }

            // If nothing resolves the intent, "404" is reported at once and no listener is
            // installed.
            if (!WebApiHandler.isIntentAvailable(intent)) {
                error.put("error", "Facebook App is not installed");
                callback.onResult("404", error);
                return;
            }

            // Replaces the SDK-forwarding listener installed earlier in this method.
            RalnevanWebManager.setActivityResultListener(new RalnevanWebManager.ActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Only results for request code 1234, the code used by startActivityForResult
                    // below, are handled; any other code is ignored.
                    if (requestCode == 1234) {
                        if (resultCode == Activity.RESULT_OK) {
                            Bundle extras = data.getExtras();
                            try {
                                String clientId = extras.getString("client_id");
                                String protocol = extras.getString("com.facebook.platform.extra.PROTOCOL_VERSION");
                                // A returned client_id without a protocol version is treated as
                                // the user declining and reported as "401".
                                if (clientId != null && protocol == null) {
                                    JSONObject error = new JSONObject();
                                    error.put("error", "No Authorized by user");
                                    callback.onResult("401", error);
                                } else {
                                    String accessToken = extras.getString("com.facebook.platform.extra.ACCESS_TOKEN");
                                    // A non-empty token leads to the profile fetch; a missing or
                                    // empty one is reported as "302".
                                    if (accessToken != null && accessToken.length() > 0) {
                                        fetchFacebookProfile(accessToken, callback);
                                    } else {
                                        JSONObject error = new JSONObject();
                                        error.put("error", "Facebook response error");
                                        callback.onResult("302", error);
                                    }
                                }
                            } catch (JSONException ex) {
                                callback.onError(ex);
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            JSONObject error = new JSONObject();
                            try {
                                error.put("error", "No Authorized by user");
                                callback.onResult("401", error);
                            } catch (JSONException ex) {
                                callback.onError(ex);
                            }
                        } else {
                            JSONObject error = new JSONObject();
                            try {
                                error.put("error", "Facebook response error");
                                callback.onResult("302", error);
                            } catch (JSONException ex) {
                                callback.onError(ex);
                            }
                        }
                    }
                }
            });

            activity.startActivityForResult(intent, 1234);
        }
    }

    /**
     * Closes the active session, clearing its token, and reports "200" with empty JSON. With no
     * session it reports "401", and if the SDK classes are missing it reports "404".
     */
    static void logoutFacebook(WebApiHandler.ResultCallback callback) {
        try {
            Session session = Session.getActiveSession();

            if (session != null) {
                session.closeAndClearTokenInformation();
                callback.onResult("200", new JSONObject());
            } else {
                JSONObject error = new JSONObject();
                try {
                    error.put("error", "No Authorized by user");
                    callback.onResult("401", error);
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            Logger.info(TAG, "Facebook class load is success");

        } catch (NoClassDefFoundError ndfe) {
            Logger.info(TAG, "Facebook class load is not success", ndfe);

            JSONObject error = new JSONObject();
            try {
                error.put("error", "Facebook SDK is not bundled");
                callback.onResult("404", error);
            } catch (JSONException ex) {
                callback.onError(ex);
            }
        }
    }

    final void fetchFacebookProfile(final String accessToken, final WebApiHandler.ResultCallback callback) {
        HttpService httpByUrlService = new HttpService();
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");

        try {
            // The token is URL-encoded so that its characters cannot break the query. UTF-8 is a
            // charset every Java platform supports.
            httpRequest.setPath("https://graph.facebook.com/me?format=json&access_token=" + URLEncoder.encode(accessToken, "utf-8"));
        } catch (UnsupportedEncodingException e1) {
            callback.onError(e1);
            return;
        }

        httpByUrlService.send(httpRequest, new HttpResponseHandler() {

            @Override
            public void onSuccess(String responseData) {
                try {
                    Logger.debug(TAG, "Facebook response data: " + responseData);
                    // response.get("id") throws when "id" is absent, so the callback gets onError.
                    // The other fields fall back to "" when missing.
                    JSONObject response = new JSONObject(responseData);
                    JSONObject jsonResponse = new JSONObject();
                    jsonResponse.put("accessToken", accessToken);
                    jsonResponse.put("facebookId", response.get("id"));
                    jsonResponse.put("emailAddress", (response.has("email")) ? response.get("email") : "");
                    // The photo is given as a Graph picture URL built from the id; the image
                    // itself is not fetched.
                    jsonResponse.put("photo", "https://graph.facebook.com/" + response.get("id") + "/picture");
                    jsonResponse.put("birthday", (response.has("birthday")) ? response.get("birthday") : "");
                    jsonResponse.put("firstName", (response.has("first_name")) ? response.get("first_name") : "");
                    jsonResponse.put("lastName", (response.has("last_name")) ? response.get("last_name") : "");
                    callback.onResult("200", jsonResponse);
                } catch (JSONException ex) {
                    callback.onError(new Exception(ex));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                callback.onError(new Exception(error));
            }
        });
    }

    /**
     * Turns Facebook session state changes into one result on the callback and removes itself once
     * the state is no longer OPENING.
     */
    private final class FacebookSessionCallback implements Session.StatusCallback {

        private WebApiHandler.ResultCallback callback;

        public FacebookSessionCallback(WebApiHandler.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Logger.debug(TAG, "Session : " + session + ", State: " + state, exception);
            if (SessionState.OPENING == state) {
                // operation is still in progress.
                return;
            } else if (SessionState.CLOSED_LOGIN_FAILED == state) {
                // A user cancel is reported as "401"; any other login failure passes the exception
                // to onError.
                if (exception instanceof FacebookOperationCanceledException) {
                    Logger.info(TAG, "Fail getting Facebook session.", exception);
                    JSONObject error = new JSONObject();
                    try {
                        error.put("error", "No Authorized by user");
                        callback.onResult("401", error);
                    } catch (JSONException e) {
                        callback.onError(e);
                    }
                } else {
                    callback.onError(exception);
                }
                session.removeCallback(this);
                return;
            } else if (session.isOpened()) {
                // An opened session leads to the profile fetch; the callback is then removed
                // below.
                fetchFacebookProfile(session.getAccessToken(), this.callback);
            } else {
                Logger.info(TAG, "Fail Facebook session is not opend", exception);
                JSONObject error = new JSONObject();
                try {
                    error.put("error", "No Authorized by user");
                    callback.onResult("401", error);
                    session.removeCallback(this);
                } catch (JSONException e) {
                    callback.onError(e);
                }

            }
            // Every state other than OPENING ends with removal, so later changes to this session
            // are no longer reported through this callback.
            session.removeCallback(this);
            return;
        }
    }

}
