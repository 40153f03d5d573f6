/*
 * Runs the install flow for the game data file. onCreate fixes the file's local path under the
 * app's external files folder and builds a download operation that reports to a main-looper
 * handler. It then either starts the game at once or asks the subclass to show the installer. The
 * handler turns the download's message codes into the abstract callbacks, and a finished download
 * sets a flag in private preferences so later launches skip the download. onPause and onResume
 * pause and resume that same operation, which onCreate always builds before they can run.
 */
package com.talrador.installer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talrador.downloader.AsyncDownloadOperation;

import java.io.File;

/**
 * Downloads the game data package into the external files folder and tells the subclass about
 * each step. The app has no GPU-specific game data, so every GPU code handed on is 0.
 */
public abstract class InstallerBaseActivity extends Activity
{
	/**
	 * Preference file and key that remember a finished download; onCreate reads them and only
	 * message 0 writes them.
	 */
	private static final String PREFS_NAME = "Installer";
	private static final String PREF_INSTALLED = "isGameDataInstalled";

	/** The local game data file, set when the installer is created */
	public static String GAME_DATA_LOCAL_PATH = null;

	protected AsyncDownloadOperation asyncDownload;

	public abstract String getRemoteGameDataApkFilename(int glRendererStringID);

	public abstract String getGameDataUrl(int glRendererStringID);

	protected abstract void onInstallerInit(int installExternalStorageErrorCode);

	protected abstract void onDownloadProgressUpdated(int newProgressValue);

	protected abstract void onDownloadCanceled();

	protected abstract void onDownloadFailed();

	protected abstract void onDownloadPaused();

	protected abstract void onDownloadResumed();

	protected abstract void onGameCanStart();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final String gameDataFilename = getRemoteGameDataApkFilename(0);
		GAME_DATA_LOCAL_PATH = new File(getExternalFilesDir(null), gameDataFilename).getPath();

		final Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// message codes of AsyncDownloadOperation
				switch (msg.what)
				{
				case 0:
					getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(PREF_INSTALLED, true).commit();
					onGameCanStart();
					break;
				case 1:
					onDownloadProgressUpdated(msg.arg1);
					break;
				case 2:
					onDownloadFailed();
					break;
				case 3:
					onDownloadCanceled();
					break;
				case 4:
					onDownloadPaused();
					break;
				case 5:
					onDownloadResumed();
					break;
				}
			}
		};
		asyncDownload = new AsyncDownloadOperation()
		{
			{
				fileUrl = getGameDataUrl(0) + gameDataFilename;
				downloadPath = GAME_DATA_LOCAL_PATH;
				eventsHandler = handler;
			}
		};

		// Both the flag and the file are needed: a flag whose file has gone, for example after the
		// folder was cleared, falls through to the installer.
		if (getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_INSTALLED, false)
				&& new File(GAME_DATA_LOCAL_PATH).exists())
		{
			onGameCanStart();
			return;
		}

		onInstallerInit(InstallerUtils.isExternalStorageAvailable() ? 0 : 1);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		asyncDownload.pauseDownload();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		asyncDownload.resumeDownload();
	}
}
