/*
 * Drives the download screen of an installer built on InstallerBaseActivity. The base class asks
 * for the game-data file name and location, then calls onInstallerInit, where the layout is loaded
 * and the OK and Cancel buttons are wired to onClick. OK checks external storage and starts
 * asyncDownload; Cancel and the failure dialog both reset the screen through cancelDownload.
 * Progress callbacks update the bar and text, and onGameCanStart closes this screen and launches
 * UnityLauncherActivity.
 */
package eu.zenlavio.ttrucks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrador.installer.InstallerBaseActivity;
import com.talrador.installer.InstallerUtils;
import com.talrador.unityLauncher.UnityLauncherActivity;

/**
 * Demo class which extends the InstallerBaseActivity to launch the application.
 * You should implement all the abstract methods of this class, to provide the
 * name of the remote apk file, and the url where it is located.
 * 
 */
public class InstallerActivity extends InstallerBaseActivity 
	implements
		android.view.View.OnClickListener 
{
	private static final String TAG = "Installer";

	private Button btnOk;
	private TextView msgTxtView;
	private ProgressBar progressBar;
	private Button btnCancel; /*
							 * this button is used to cancel the
							 * download
							 */

	/**
	 * variable used to keep track of the download status, to avoid conflicts
	 * with click and onProgress callbacks
	 */
	private boolean downloading = false;

	/** DEBUG INFO such as which game data was picked */
	private String debugGpu = "Error!!!";

	/**
	 * This method is called whenever the Installer needs to know the name of
	 * the remote game data package. The file name is hard coded here.
	 * 
	 * @param glRendererStringID
	 *            The GPU code reported by the installer.
	 * @return String the remote apk filename of the game data package.
	 */
	@Override 
	public String getRemoteGameDataApkFilename(int glRendererStringID)
	{
		String retVal;

		// Only the default branch exists, so every renderer ID yields the same file name.
		switch(glRendererStringID)
		{
		default:
			retVal = "PocketTrucks10200_gameData.apk";
			debugGpu = "dom_gameData.apk";
			break;
		}
		
		Log.i(TAG, "The Installer picked the game data: " + debugGpu);
		return retVal;
	};

	/**
	 * This method is called whenever the Installer needs to know the game data
	 * url.
	 * 
	 * @param glRendererStringID
	 *            The GPU code reported by the installer.
	 * @return String the url where the game data package is located.
	 */
	@Override
	public String getGameDataUrl(int glRendererStringID) 
	{
		String retVal = "";

		// As above, every renderer ID maps to the same location.
		switch(glRendererStringID)
		{
		default:
			retVal = "http://downloads.example/gamedata/";
			break;
		}

		return retVal;
	};

	@Override
	protected void onInstallerInit(int installExternalStorageErrorCode) 
	{
		// Orientation and layout are set first because findViewById can only find views once the
		// content view exists.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.installer_main);

		Log.d(TAG, "onInstallerInit( ) called!");

		// get and init views
		btnOk = findViewById(R.id.installerBtnOk);

		if (btnOk == null)
			Log.e(TAG, "Installer layout ERROR! btnOk is NULL");
		
		btnCancel = findViewById(R.id.installerBtnCancel);
		
		if (btnCancel == null)
			Log.e(TAG, "Installer layout ERROR! btnCancel is NULL");
		
		progressBar = findViewById(R.id.installerProgressBar);
		
		if (progressBar == null)
			Log.e(TAG, "Installer layout ERROR! progressBar is NULL");
		
		msgTxtView = findViewById(R.id.installerMsgTxtView);
		
		if (msgTxtView == null)
			Log.e(TAG, "Installer layout ERROR! msgTxtView is NULL");

		// setup click callbacks
		if (btnOk != null) 
			btnOk.setOnClickListener(this);
		// Listeners are attached only to buttons that were found, so a missing one is logged here
		// rather than throwing.
		if(btnCancel != null)
			btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Views are compared by identity against the saved fields to tell which button was
		// pressed.
		if (v == btnOk)
		{
			// check if a storage system is available (if not, abort)
			// TODO: btnOk.setEnabled false/empty + alert icon e.g.
			if (!InstallerUtils.isExternalStorageAvailable())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Back cannot dismiss the dialog and its button handler is empty, so pressing the
				// button only closes it and the screen stays ready for another try.
				builder.setCancelable(false)
						.setMessage(R.string.installer_externalStorage_error)
						.setPositiveButton(R.string.installer_btnStartDownload,
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,	int id) 
									{
									}
								});
				builder.show();
				// Returns before any view or the downloading flag is changed.
				return;
			}

			// start download
			btnOk.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			
			btnCancel.setVisibility(View.VISIBLE);
			
			msgTxtView
					.setText(getString(R.string.installer_download_progress) + "\n0.0%");
			// Set before startDownload so the first progress callback already updates the text.
			downloading = true;

			Log.d(TAG, "onClick( ) => btnOk => starting download!");
			asyncDownload.startDownload();
		}
		else if (v == btnCancel)
		{
			cancelDownload();
			
			// Cleared after cancelDownload; later progress callbacks still move the bar but no
			// longer rewrite the message.
			downloading = false;
		}
	}
	
	private void cancelDownload()
	{
		asyncDownload.cancelDownload();
		
		// reset this button to original state
		btnOk.setVisibility(View.VISIBLE);
		
		// hide this button while download paused
		btnCancel.setVisibility(View.GONE);
		
		// TODO: when finishing app, we should save the active download in the
		// app data. (avoids corrupting the app data). On relaunching app, the
		// download should be proposed if the savefile exists
		progressBar.setVisibility(View.GONE);
		// Restores the start prompt in place of the progress text.
		msgTxtView.setText(getString(R.string.installer_download_allow));
		
		Log.d(TAG, "onClick( ) => btnCancel");
	}
	
	@Override
	protected void onDownloadProgressUpdated(int newProgressValue)
	{
		// Progress arrives in tenths of a percent: 537 sets the bar to 53 by integer division and,
		// while downloading, the text to 53.7%.
		progressBar.setProgress(newProgressValue / 10);
		if (downloading) 
		{
			msgTxtView.setText(getString(R.string.installer_download_progress)
					+ "\n" + (newProgressValue / 10F) + "%");
		}
	}
	
	@Override
	protected void onDownloadCanceled()
	{
		Log.d(TAG, "onDownloadCanceled() called!");
		
		// TODO maybe ask the user if he is sure... or don't use cancel button
	}

	@Override
	protected void onDownloadFailed() 
	{
		Log.d(TAG, "onDownloadFailed() called!");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The dialog cannot be cancelled; its only button resets the screen through
		// cancelDownload, which also tells asyncDownload to cancel.
		builder.setMessage("Are you sure you want to exit?")
		       .setCancelable(false)
		       .setMessage(R.string.installer_download_failed)
		       .setPositiveButton(R.string.installer_btnStartDownload,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,
								int id) 
						{
							cancelDownload();
						}
					});
		builder.show();
	}

	@Override
	protected void onDownloadPaused()
	{
		Log.d(TAG, "onDownloadPaused() called!");

		// TODO: change the download button to "resume download"...
	}
	
	@Override
	protected void onDownloadResumed()
	{
		Log.d(TAG, "onDownloadResumed() called!");

		// TODO: change the download button to "resume download"...
	}

	@Override
	protected void onGameCanStart() 
	{
		Log.d(TAG, "onGameCanStart() called!");
		// finish only schedules this activity to close, so the launch below still runs from it.
		finish();

		Log.d(TAG, "Loading game from: " + GAME_DATA_LOCAL_PATH);
		
		// The Intent names UnityLauncherActivity explicitly; startActivity is still called on this
		// activity.
		Intent launchIntent = new Intent(getApplicationContext(),UnityLauncherActivity.class);
		startActivity(launchIntent);
		
		/**
		 * TODO: check if the store was fast enough here otherwise remove
		 * the splash here so the user can see which error happened
		 */

		Log.d(TAG, "Closing the Installer activity...");
	}
}
