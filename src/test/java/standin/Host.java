/*
 * Drives Robolectric runs: await idles the main looper in rounds until a condition holds, progress
 * calls the chrome client that the code under test set on a WebView, and the LoadedWebViews
 * shadow, once registered for a run, records each WebView that loads data.
 */
package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * What a run does in the host's place: it waits for background work while running the main
 * looper, and stands in for the WebView's renderer.
 */
public class Host {

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds with a 10 ms sleep each allow about ten seconds, plus idling time, before
		// the run fails.
		for (int i = 0; i < 1000; i++) {
			// Idling before each check lets tasks that background threads posted run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Reports the renderer's progress for a WebView. */
	public static void progress(WebView webView, int progress) {
		// This throws NullPointerException if the code under test set no chrome client.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, progress);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Keeps each WebView that loads data, so a run can reach WebViews that the code keeps local. */
	@Implements(WebView.class)
	public static class LoadedWebViews extends ShadowWebView {
		/**
		 * Static and only ever added to here, so it keeps WebViews from every earlier load in the
		 * same process.
		 */
		public static final List<WebView> LOADED = new ArrayList<WebView>();
		@RealObject
		WebView real;

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			LOADED.add(real);
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}
}
