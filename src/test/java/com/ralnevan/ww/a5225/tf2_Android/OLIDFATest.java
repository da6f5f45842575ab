/*
 * Checks that OLIDFA caches the advertising id and sends it to Unity, whose messages are read back
 * as UnityPlayer log entries.
 */
package com.ralnevan.ww.a5225.tf2_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class OLIDFATest {

	/**
	 * Counts UnityPlayer log lines equal to message, so a test can tell one delivery from none or
	 * two.
	 */
	static int unityGot(String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			if (item.msg.equals(message)) {
				count++;
			}
		}
		return count;
	}

	/** OLIDFA is one per process: each test starts with a new one, which has no id cached. */
	@Before
	public void newProcess() throws Exception {
		Field instance = OLIDFA.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		// The field is static, so the target is null; this drops any id cached by an earlier test.
		instance.set(null, null);
	}

	@Test
	public void fetchIDFACachesTheId() throws Exception {
		assertNull(OLIDFA.IDFA());
		OLIDFA.fetchIDFA(Robolectric.buildActivity(Activity.class).setup().get());
		Host.await(() -> OLIDFA.IDFA() != null);
		assertNotNull(OLIDFA.IDFA());
		// fetchIDFA only caches; no Unity message is sent.
		assertEquals(0, ShadowLog.getLogsForTag("UnityPlayer").size());
	}

	@Test
	public void fetchAAIDSendsTheIdToUnityThenAtOnceWhenCached() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(OLIDFA.IDFA());
		OLIDFA.fetchAAID(game, "Game", "OnAAID");
		Host.await(() -> OLIDFA.IDFA() != null && unityGot("Game.OnAAID(" + OLIDFA.IDFA() + ")") == 1);
		// With the id cached this call delivers at once, so it is asserted without waiting,
		// exactly once for the new object and method.
		OLIDFA.fetchAAID(game, "Menu", "OnId");
		assertEquals(1, unityGot("Menu.OnId(" + OLIDFA.IDFA() + ")"));
	}
}
