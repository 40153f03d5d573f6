/*
 * Stand-in for the Unity engine's player activity, which comes only with the Unity engine.
 * It runs no game: on create it logs the game data that the player would load.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets no content view, unlike Unity's activity, which shows a UnityPlayer.
		Log.i("Unity", "loading game data: " + getPackageCodePath());
	}
}
