/*
 * Robolectric tests that drive OlAndroidLibrary against a StandInServer: placement use with
 * tracking-id storage, preload retries and the screen start, the app-open placement on first
 * resume, and a logged backend failure. WebViews the library loads are captured through the
 * Host.LoadedWebViews shadow, and Host.await polls for work done on background threads.
 */
package com.pribelix.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.ralnevan.ww.a5225.tf2_Android.OLInterstitialActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.LoadedWebViews.class)
public class OlAndroidLibraryTest {

	StandInServer backend;
	Activity game;
	/**
	 * Static list filled by the shadow, so setUp clears it before each test.
	 */
	List<WebView> loaded = Host.LoadedWebViews.LOADED;

	/** The library is one per process: each test starts with a new one. */
	@Before
	public void setUp() throws Exception {
		Field instance = OlAndroidLibrary.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		// The field is static, so null is passed as the target; clearing it also gives the next
		// getInstance a fresh mAppOpened.
		instance.set(null, null);
		loaded.clear();
		backend = new StandInServer();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// OLSettings is not reset, so each test points the shared settings at its own new server.
		OLSettings.getInstance(game).setBaseUrl(backend.getUrl());
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void usePlacementStoresTrackingIdsPreloadsRetriesAndStartsTheIntent() throws Exception {
		OlAndroidLibrary library = OlAndroidLibrary.getInstance();
		Intent screen = new Intent(game, OLInterstitialActivity.class);
		library.usePlacement("track-1", OlInterstitial.PLACEMENT_1, "", screen, game);
		// The first call has an empty app key; the second moves track-1 into OL_Prev_Tracking_ID
		// and makes track-2 current.
		library.usePlacement("track-2", OlInterstitial.PLACEMENT_1, "key-1", screen, game);

		SharedPreferences prefs = game.getSharedPreferences("OL_Prefs_Keys", Context.MODE_PRIVATE);
		assertEquals("track-2", prefs.getString("OL_Tracking_ID", null));
		assertEquals("track-1", prefs.getString("OL_Prev_Tracking_ID", null));

		// The preload starts from a background fetch, so the test polls until exactly one WebView
		// has loaded.
		Host.await(() -> loaded.size() == 1);
		List<Map<String, String>> requests = backend.getRequests("/interstitial");
		assertEquals("the empty key fetches nothing", 1, requests.size());
		assertEquals("Placement 1", requests.get(0).get("placement"));
		assertEquals("key-1", requests.get(0).get("app_key"));
		assertEquals("track-2", requests.get(0).get("tracking_id"));

		// a preload that stalls for 2.5 s after its last progress reloads, 5 times at most
		for (int i = 0; i < 7; i++) {
			// Progress 10 never completes the page; idling 2600 ms, just past the stall window,
			// fires the reload timer on the main looper.
			Host.progress(loaded.get(loaded.size() - 1), 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		}
		// Seven stalls give the first load plus five reloads; the sixth and seventh stalls load
		// nothing more.
		assertEquals(6, loaded.size());
		assertNull(shadowOf(game).getNextStartedActivity());

		// Index 5 is the last reload; reaching 100 completes the preload and starts the screen
		// with the fetched content as extras.
		Host.progress(loaded.get(5), 100);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(OLInterstitialActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Placement 1", started.getStringExtra(OlInterstitial.MESSAGE_CONTENT));
		String html = started.getStringExtra(OlInterstitial.HTML_CONTENT);
		assertEquals("<html><body><h1>Placement 1</h1><p>App key key-1</p></body></html>", html);
		// The server derives pHash as the hex form of the HTML's hashCode, so the extra must match
		// that value.
		assertEquals(Integer.toHexString(html.hashCode()), started.getStringExtra(OlInterstitial.PHASH));
	}

	@Test
	public void theFirstResumeShowsAppOpenWithTheStoredTrackingId() throws Exception {
		OlAndroidLibrary library = OlAndroidLibrary.getInstance();
		game.getSharedPreferences("OL_Prefs_Keys", Context.MODE_PRIVATE).edit().putString("OL_Tracking_ID", "track-9").commit();
		library.registerForAppOpen(new Intent(game, OLInterstitialActivity.class), "key-1", game);

		// First resume of the reset instance, so App Open is fetched with the stored tracking id
		// track-9.
		library.registerResume("key-1", game);
		Host.await(() -> loaded.size() == 1);
		Map<String, String> request = backend.getRequests("/interstitial").get(0);
		assertEquals("App Open", request.get("placement"));
		assertEquals("track-9", request.get("tracking_id"));
		Host.progress(loaded.get(0), 100);
		assertEquals("App Open", shadowOf(game).getNextStartedActivity().getStringExtra(OlInterstitial.MESSAGE_CONTENT));

		// The second resume only posts an event; the interstitial request count stays at one.
		library.registerResume("key-1", game);
		Host.await(() -> backend.getRequests("/event").size() == 2);
		assertEquals("Resume", backend.getRequests("/event").get(1).get("event"));
		assertEquals(1, backend.getRequests("/interstitial").size());
	}

	@Test
	public void aBackendFailureIsLogged() throws Exception {
		// With the server stopped the interstitial request cannot connect; the library logs an
		// error and loads no WebView.
		backend.stop();
		OlAndroidLibrary.getInstance().usePlacement("track-1", OlInterstitial.PLACEMENT_2, "key-1", new Intent(game, OLInterstitialActivity.class), game);
		Host.await(() -> ShadowLog.getLogsForTag("OLAL-Lib " + OlAndroidLibrary.class.getName()).stream()
				.anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith("Failed to retrieve interstitial content")));
		assertTrue(loaded.isEmpty());
	}
}
