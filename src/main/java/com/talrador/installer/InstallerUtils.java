/*
 * Checks that external storage is mounted before the installer writes game data there.
 */
package com.talrador.installer;

import android.os.Environment;

public class InstallerUtils
{
	/**
	 * @return true when the external storage is mounted, so the game data can be written there
	 */
	public static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
