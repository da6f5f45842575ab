/*
 * Runs a whole host session in one Robolectric test: it reads the advertising id for a Unity
 * object, registers for app open, resumes to show the App Open interstitial, uses Placement 1, and
 * shows each screen through show(). It then waits for the background events and prints the Unity
 * messages and backend events it collected.
 */
package com.ralnevan.ww.a5225.tf2_Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pribelix.android.library.OLSettings;
import com.pribelix.android.library.OlAndroidLibrary;
import com.pribelix.android.library.OlInterstitial;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.Host;
import standin.StandInServer;

/**
 * The start: plays the game's part (Android and Unity host it) with the real classes and the
 * stubs/ stand-ins, and prints what happened. Run: mvn -B -q test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.LoadedWebViews.class)
public class GameHostExample {

	static final String APP_KEY = "game-app-key";

	@Test
	public void run() throws Exception {
		StandInServer backend = new StandInServer();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Must come before any library call, since every backend request needs the base URL.
		OLSettings.getInstance(game).setBaseUrl(backend.getUrl());

		// The id reaches Unity later as a UnityPlayer log entry, which the final await waits for.
		OLIDFA.fetchAAID(game, "GameManager", "OnAdvertisingId");
		OlAndroidLibrary library = OlAndroidLibrary.getInstance();
		library.registerForAppOpen(new Intent(game, OLInterstitialActivity.class), APP_KEY, game);
		library.registerResume(APP_KEY, game);
		show(game);
		library.usePlacement("player-1", OlInterstitial.PLACEMENT_1, APP_KEY, new Intent(game, OLInterstitialActivity.class), game);
		show(game);

		// Events and the Unity message arrive from background threads, so the test waits for at
		// least five events and one Unity log before printing.
		Host.await(() -> backend.getRequests("/event").size() >= 5 && !ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("Unity got: " + item.msg);
		}
		for (Map<String, String> event : backend.getRequests("/event")) {
			System.out.println("backend got event: " + event);
		}
		backend.stop();
	}

	/** Renders the preload, then lets Android start the screen, renders it and taps Close. */
	static void show(Activity game) throws InterruptedException {
		// Cleared first so the await counts only this show's preload, and index 0 is that preload.
		Host.LoadedWebViews.LOADED.clear();
		Host.await(() -> Host.LoadedWebViews.LOADED.size() == 1);
		Host.progress(Host.LoadedWebViews.LOADED.get(0), 100);
		Intent started = shadowOf(game).getNextStartedActivity();
		System.out.println("started " + started.getComponent().getShortClassName() + " with messageContent="
				+ started.getStringExtra(OlInterstitial.MESSAGE_CONTENT) + ", pHash=" + started.getStringExtra(OlInterstitial.PHASH)
				+ ", htmlContent=" + started.getStringExtra(OlInterstitial.HTML_CONTENT));
		OLInterstitialActivity screen = Robolectric.buildActivity(OLInterstitialActivity.class, started).setup().get();
		// The screen's own WebView must reach 100 before the close control works, as the activity
		// tests check.
		Host.progress(screen.mWebViewFragment.mWebView, 100);
		screen.findViewById(R.id.dismissInterstitialImage).performClick();
		System.out.println("Close tapped; the screen is finishing: " + screen.isFinishing());
	}
}
