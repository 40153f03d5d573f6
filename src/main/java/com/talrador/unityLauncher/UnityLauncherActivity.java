/*
 * Launches the game activity but reports the installer's game data path as its package code path.
 */
package com.talrador.unityLauncher;

import com.talrador.installer.InstallerBaseActivity;

import eu.zenlavio.ttrucks.MyUnityPlayerActivity;

public class UnityLauncherActivity extends MyUnityPlayerActivity {
    @Override
    public String getPackageCodePath() {
        return InstallerBaseActivity.GAME_DATA_LOCAL_PATH;
    }
}
