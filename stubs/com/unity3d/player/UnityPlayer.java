/*
 * Stand-in for the Unity engine's UnityPlayer, which comes only with the Unity engine.
 * It logs each message that would reach the game's scripts.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}
}
