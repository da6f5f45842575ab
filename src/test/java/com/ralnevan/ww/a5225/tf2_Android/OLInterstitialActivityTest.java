/*
 * Robolectric tests for OLInterstitialActivity against a StandInServer: the close control,
 * recreation, link taps before and after loading, and the events the screen posts. Each screen is
 * built from an intent with htmlContent and pHash, its WebView progress is driven by
 * Host.progress, and links are tapped by calling the WebView client directly; events are read back
 * from the server's /event requests.
 */
package com.ralnevan.ww.a5225.tf2_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pribelix.android.library.OLSettings;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OLInterstitialActivityTest {

	StandInServer backend;
	Application app;

	/** What usePlacement leaves behind: the app key and tracking id in the settings. */
	@Before
	public void setUp() throws Exception {
		backend = new StandInServer();
		app = RuntimeEnvironment.getApplication();
		OLSettings settings = OLSettings.getInstance(app);
		settings.setBaseUrl(backend.getUrl());
		// The values contain spaces so the link tests can show how each placeholder is encoded.
		settings.setAppKey("key 1");
		// Committed synchronously so the screen's first event already reads track 1.
		app.getSharedPreferences("OL_Prefs_Keys", Context.MODE_PRIVATE).edit().putString("OL_Tracking_ID", "track 1").commit();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	ActivityController<OLInterstitialActivity> start() {
		Intent intent = new Intent(app, OLInterstitialActivity.class)
				.putExtra("htmlContent", "<html><body>Ad</body></html>").putExtra("pHash", "ph1");
		return Robolectric.buildActivity(OLInterstitialActivity.class, intent);
	}

	OLInterstitialActivity screen() {
		return start().setup().get();
	}

	OLInterstitialActivity loadedScreen() throws InterruptedException {
		final OLInterstitialActivity screen = screen();
		Host.progress(screen.mWebViewFragment.mWebView, 100);
		// The advertising id lookup runs off the main thread; waiting for it gives {portfolio_id}
		// a value to fill.
		Host.await(() -> screen.mWebViewFragment.mIDFA != null);
		return screen;
	}

	boolean tap(OLInterstitialActivity screen, String url) {
		WebView webView = screen.mWebViewFragment.mWebView;
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Calling the client directly acts as a link tap; true means the screen handled the URL
		// itself rather than the WebView.
		return client.shouldOverrideUrlLoading(webView, url);
	}

	List<Map<String, String>> events(String event) {
		List<Map<String, String>> events = backend.getRequests("/event");
		// Keeps only requests whose event parameter equals the given name, e.g. events("Close").
		events.removeIf(e -> !e.get("event").equals(event));
		return events;
	}

	@Test
	public void theCloseControlShowsOnceLoadedAndClosesWithACloseEvent() throws Exception {
		ActivityController<OLInterstitialActivity> controller = start().setup();
		OLInterstitialActivity screen = controller.get();
		View close = screen.findViewById(R.id.dismissInterstitialImage);
		ViewGroup container = screen.findViewById(R.id.fragment_container);
		// Before the page loads, the close control is invisible, the fragment container is empty
		// and a click does nothing.
		assertEquals(View.INVISIBLE, close.getVisibility());
		assertEquals(0, container.getChildCount());
		close.performClick();
		assertFalse(screen.isFinishing());

		Host.progress(screen.mWebViewFragment.mWebView, 100);
		assertTrue(screen.mWebViewFragment.isResumed());
		// Once the fragment is added, the WebView sits in a parent view that is a direct child of
		// the container.
		assertSame(container, ((View) screen.mWebViewFragment.mWebView.getParent()).getParent());
		assertEquals(View.VISIBLE, close.getVisibility());

		close.performClick();
		assertTrue(screen.isFinishing());
		// Pausing makes the screen post Pause, which with the Resume from setup and the Close
		// gives one of each.
		controller.pause();
		Host.await(() -> events("Close").size() == 1 && events("Resume").size() == 1 && events("Pause").size() == 1);
		// Close carries the intent's pHash and the app key and tracking id from the settings.
		assertEquals("ph1", events("Close").get(0).get("phash"));
		assertEquals("key 1", events("Close").get(0).get("app_key"));
		assertEquals("track 1", events("Close").get(0).get("tracking_id"));
	}

	@Test
	public void aRecreatedScreenStillClosesWithACloseEvent() throws Exception {
		ActivityController<OLInterstitialActivity> controller = start().setup();
		Host.progress(controller.get().mWebViewFragment.mWebView, 100);
		// Recreation builds a new activity instance after the load; its close click must still
		// post Close with the same pHash.
		OLInterstitialActivity screen = controller.recreate().get();
		screen.findViewById(R.id.dismissInterstitialImage).performClick();
		Host.await(() -> events("Close").size() == 1);
		assertEquals("ph1", events("Close").get(0).get("phash"));
	}

	@Test
	public void aLinkBeforeLoadingFinishedIsOnlyRegistered() throws Exception {
		// the page is loaded and the fragment added while the screen is not resumed yet
		OLInterstitialActivity screen = start().create().get();
		Host.progress(screen.mWebViewFragment.mWebView, 100);
		// create() without resume leaves mIsLoadingFinished false even at progress 100.
		assertFalse(screen.mWebViewFragment.mIsLoadingFinished);
		// Returning false leaves the URL to the WebView, yet a Click is still posted with the URL
		// and pHash.
		assertFalse(tap(screen, "market://details?id=com.example"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		Host.await(() -> events("Click").size() == 1);
		assertEquals("market://details?id=com.example", events("Click").get(0).get("url"));
		assertEquals("ph1", events("Click").get(0).get("phash"));
	}

	@Test
	public void linksAreFilledLoadedOrOpenedAndCloseTheScreen() throws Exception {
		OLInterstitialActivity screen = loadedScreen();
		String idfa = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
		// Each placeholder is replaced in both its literal and its percent-encoded %7B...%7D form.
		assertTrue(tap(screen, "http://ads.example/c?t={tracking_id}&k={app_key}&p={phash}&d={portfolio_id}"
				+ "&t2=%7Btracking_id%7D&k2=%7Bapp_key%7D&p2=%7Bphash%7D&d2=%7Bportfolio_id%7D"));
		// The tracking id is percent-encoded (space as %20) while the app key is inserted raw, and
		// {portfolio_id} becomes the advertising id.
		assertEquals("http://ads.example/c?t=track%201&k=key 1&p=ph1&d=" + idfa + "&t2=track%201&k2=key 1&p2=ph1&d2=" + idfa,
				shadowOf(screen.mWebViewFragment.mWebView).getLastLoadedUrl());
		assertTrue(screen.isFinishing());

		// the advertising id lookup failed
		screen = loadedScreen();
		screen.mWebViewFragment.mIDFA = null;
		// A null id fills {portfolio_id} with an empty string.
		assertTrue(tap(screen, "http://ads.example/c?t={tracking_id}&d={portfolio_id}"));
		assertEquals("http://ads.example/c?t=track%201&d=", shadowOf(screen.mWebViewFragment.mWebView).getLastLoadedUrl());

		screen = loadedScreen();
		// A URL with install_callback is loaded in the WebView unchanged and the screen stays
		// open.
		tap(screen, "http://ads.example/i?a=1&install_callback=x");
		assertEquals("http://ads.example/i?a=1&install_callback=x", shadowOf(screen.mWebViewFragment.mWebView).getLastLoadedUrl());
		assertFalse(screen.isFinishing());

		screen = loadedScreen();
		// market: and custom-scheme links start an activity with the URL as data, then finish the
		// screen.
		assertTrue(tap(screen, "market://details?id=com.example"));
		assertEquals(Uri.parse("market://details?id=com.example"), shadowOf(screen).getNextStartedActivity().getData());
		assertTrue(screen.isFinishing());

		screen = loadedScreen();
		assertTrue(tap(screen, "pribelix://open?game=2"));
		assertEquals(Uri.parse("pribelix://open?game=2"), shadowOf(screen).getNextStartedActivity().getData());
		assertTrue(screen.isFinishing());

		// no store app: its https page opens instead
		shadowOf(app).checkActivities(true);
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);
		screen = loadedScreen();
		assertTrue(tap(screen, "market://details?id=com.example"));
		assertEquals(page.getData(), shadowOf(screen).getNextStartedActivity().getData());
		assertTrue(screen.isFinishing());

		screen = loadedScreen();
		assertTrue(tap(screen, "pribelix://in-app.purchase"));
		assertTrue(screen.isFinishing());

		// Each of the seven taps posts a Click, whether it loaded, opened or finished anything.
		Host.await(() -> events("Click").size() == 7);
	}
}
