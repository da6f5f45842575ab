/*
 * Robolectric tests for WebApiHandler's Facebook login and logout, with a StandInServer answering
 * the graph requests. The login activity's result is fed back through RalnevanWebManager as the
 * host activity would, and Result records the callback for polling with Host.await.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebApiHandlerTest {

	/**
	 * The profile fields asserted below come from this token's key=value pairs.
	 */
	static final String TOKEN = "id=42;email=ann@example.com;first_name=Ann;last_name=Lee;birthday=01/02/1990";

	StandInServer graph;
	Activity webUi;
	WebApiHandler api;

	static class Result implements WebApiHandler.ResultCallback {
		volatile String status;
		volatile JSONObject result;
		/**
		 * volatile because the callbacks arrive on other threads while the test thread polls.
		 */
		volatile Exception error;

		public void onResult(String status, JSONObject result) {
			// result is written before the volatile status, so a reader that sees status also sees
			// result.
			this.result = result;
			this.status = status;
		}

		public void onError(Exception e) {
			error = e;
		}

		Result await() throws InterruptedException {
			Host.await(() -> status != null || error != null);
			return this;
		}
	}

	/** Points https://graph.facebook.com at the stand-in; URL takes one factory per JVM. */
	@Before
	public void setUp() throws Exception {
		graph = new StandInServer();
		// Read at each connection, so every test's new server port is used.
		System.setProperty("standin.graph.port", String.valueOf(new URL(graph.getUrl()).getPort()));
		// URL.setURLStreamHandlerFactory throws if called twice in one JVM, so a system property
		// marks that it is already installed.
		if (System.getProperty("standin.graph.mapped") == null) {
			System.setProperty("standin.graph.mapped", "true");
			// Returning null for other protocols keeps their default handlers; https URLs go to
			// the server's http port with the same path and query.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http://127.0.0.1:" + System.getProperty("standin.graph.port") + u.getFile()).openConnection();
				}
			});
		}
		webUi = Robolectric.buildActivity(Activity.class).setup().get();
		api = new WebApiHandler(webUi);
		// Clears any Facebook session left by an earlier test.
		Session.setActiveSession(null);
	}

	@After
	public void tearDown() {
		graph.stop();
	}

	Result login(String scope) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("scope", scope);
		Result result = new Result();
		api.loginFacebook(params, result);
		return result;
	}

	/** The login activity's result, handed on as the activity hosting the web UI does. */
	void loginActivityAnswers(int resultCode, String token, String... permissions) {
		// Takes the login activity that loginFacebook started and answers it with the same request
		// code.
		ShadowActivity.IntentForResult login = shadowOf(webUi).getNextStartedActivityForResult();
		Intent data = new Intent().putExtra("access_token", token)
				.putStringArrayListExtra("permissions", new ArrayList<String>(Arrays.asList(permissions)));
		RalnevanWebManager.onActivityResult(login.requestCode, resultCode, data);
	}

	@Test
	public void aNewLoginGives200WithTheProfileAndItsSessionIsReusedForGrantedScopes() throws Exception {
		Result result = login("email,user_birthday");
		// The granted permissions come back in the result data's permissions list.
		loginActivityAnswers(Activity.RESULT_OK, TOKEN, "email", "user_birthday");
		JSONObject profile = result.await().result;
		assertEquals("200", result.status);
		assertEquals(TOKEN, profile.getString("accessToken"));
		assertEquals("42", profile.getString("facebookId"));
		assertEquals("ann@example.com", profile.getString("emailAddress"));
		// The photo URL is built from the facebookId 42.
		assertEquals("https://graph.facebook.com/42/picture", profile.getString("photo"));
		assertEquals("01/02/1990", profile.getString("birthday"));
		assertEquals("Ann", profile.getString("firstName"));
		assertEquals("Lee", profile.getString("lastName"));

		result = login("email").await();
		// A scope already granted reuses the open session, so no new login activity starts.
		assertNull(shadowOf(webUi).getNextStartedActivityForResult());
		assertEquals("200", result.status);
		assertEquals("42", result.result.getString("facebookId"));

		login("user_friends");
		assertEquals("a scope not granted needs a new login with the granted ones", Arrays.asList("email", "user_birthday", "user_friends"),
				shadowOf(webUi).getNextStartedActivityForResult().intent.getStringArrayListExtra("permissions"));
	}

	@Test
	public void aCancelledLoginGives401() throws Exception {
		Result result = login("email");
		loginActivityAnswers(Activity.RESULT_CANCELED, null);
		// A cancelled result reports status 401 through onResult, not onError.
		assertEquals("401", result.await().status);
	}

	@Test
	public void aGraphReplyWithoutIdGoesToOnError() throws Exception {
		Result result = login("");
		// The token has no id, so building the profile fails and onError gets an exception caused
		// by a JSONException.
		loginActivityAnswers(Activity.RESULT_OK, "first_name=Ann");
		assertTrue(result.await().error.getCause() instanceof JSONException);
	}

	@Test
	public void logoutGives200WhenASessionWasOpenThen401() throws Exception {
		login("");
		loginActivityAnswers(Activity.RESULT_OK, TOKEN);
		Result logout = new Result();
		api.logoutFacebook(logout);
		// Logout answers synchronously, so status is checked without waiting.
		assertEquals("200", logout.status);
		logout = new Result();
		api.logoutFacebook(logout);
		// With the session closed by the first logout, the second one reports 401.
		assertEquals("401", logout.status);
	}
}
