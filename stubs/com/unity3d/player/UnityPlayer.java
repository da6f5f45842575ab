// Stand-in for the Unity engine's UnityPlayer, which hosts this code in the game. Plain: it only
// logs the message that the engine would deliver to a game object.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	/**
	 * Logs at info level instead of making the engine's native call.
	 */
	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i("UnityPlayer", obj + "." + method + "(" + msg + ")");
	}
}
