/*
 * Downloads one URL to a local file on a worker thread, writing the body in 8192-byte chunks while
 * other threads steer it through the shared volatile downloadStatus. pauseDownload, resumeDownload
 * and cancelDownload only change that status. The worker checks it after each chunk and, while
 * paused, waits on pauseMonitor until a resume or cancel notifies it. Progress and state changes
 * go to the Handler as Messages, with what set to a status code and arg1 to the progress. fileUrl
 * and downloadPath must be set before startDownload.
 */
package com.talrador.downloader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

//------------------------------------------------------------------------------------------------------//

// Status / message codes: 0 finished, 1 in progress, 2 failed, 3 cancelled, 4 paused, 5 resumed
public class AsyncDownloadOperation implements Runnable
{
	protected volatile String fileUrl, downloadPath;
	protected volatile Handler eventsHandler;
	protected volatile int downloadStatus;
	protected volatile int downloadProgress;
	private Thread downloadThread; 
	/**
	 * Last non-forced message type that was sent. The value -1 means none yet, so the first status
	 * message of a run always goes out.
	 */
	private int lastSentStatusMsgType = -1;
	/**
	 * Lock the worker waits on while paused; resume and cancel notify it.
	 */
	private volatile Object pauseMonitor = new Object();
	

	protected AsyncDownloadOperation() 
	{

	}
	//---------------------------------------------------------------------------------------//
	private boolean notifyEventsHandler(int msgArgument, int statusMsgType, boolean forceSend)
	{
		boolean sent = false;
		// A status message goes out only when its type differs from the last one recorded, so a
		// repeated pause or resume is sent once. Forced messages, such as progress, always go out
		// and are not recorded. It returns false when there is no handler, so callers log only
		// when a message was actually sent.
		if ( (eventsHandler != null) && ( (lastSentStatusMsgType != statusMsgType) || forceSend) )
		{
			if (forceSend == false) lastSentStatusMsgType = statusMsgType;

			Message newMsg = Message.obtain();
			newMsg.arg1 = msgArgument;
			newMsg.what = statusMsgType;
			eventsHandler.sendMessage(newMsg);
			
			sent = true;
		}
		return sent;
	}
	//---------------------------------------------------------------------------------------//
	public void startDownload()
	{
		// Ignored while a worker is still running. Resetting lastSentStatusMsgType stops the
		// previous run's final message from suppressing this run's messages.
		if ( downloadThread == null || ((downloadThread != null) && (!downloadThread.isAlive())) )
		{
			downloadStatus = 1;
			downloadProgress = 0;
			lastSentStatusMsgType = -1;

			downloadThread = new Thread(this);
			downloadThread.start();
		}
	}
	//---------------------------------------------------------------------------------------//
	public int getDownloadProgress()
	{
		return downloadProgress;
	}
	//---------------------------------------------------------------------------------------//
	public int getDownloadStatus()
	{
		return downloadStatus;
	}
	//---------------------------------------------------------------------------------------//
	public long peekRemoteFileSize() throws Exception
	{
		URL url = new URL(fileUrl);
		URLConnection ucon = url.openConnection();
		// Uses its own connection. The value is -1 when the server gives no length or the length
		// exceeds the int range.
		return ucon.getContentLength();
	}
	//---------------------------------------------------------------------------------------//
	public void cancelDownload()
	{
		if ((downloadThread != null) && (downloadThread.isAlive()))
		{
			// Wakes a paused worker, then blocks the caller until the worker thread has ended.
			downloadStatus = 3;
			try 
			{
				synchronized (pauseMonitor) 
				{
					pauseMonitor.notifyAll();
				}
				downloadThread.join();
			}
			catch (InterruptedException e)
			{

				e.printStackTrace();
			}
		}
	}
	//---------------------------------------------------------------------------------------//
	public void pauseDownload()
	{
		if ((downloadThread != null) && (downloadThread.isAlive()))
		{
			// The worker sees this only after its current read returns; it then sends one pause
			// message and waits.
			downloadStatus = 4;
		}
	}
	//---------------------------------------------------------------------------------------//
	public void resumeDownload()
	{
		if ((downloadThread != null) && (downloadThread.isAlive()))
		{
			// On its next chunk the worker sees that the last message sent was a pause, and sends
			// the resumed message (5).
			downloadStatus = 1;
			try 
			{
				synchronized (pauseMonitor) 
				{
					pauseMonitor.notifyAll();
				}
			}
			catch (Exception e) 
			{

			}
		}
	}
	//---------------------------------------------------------------------------------------//

	public void run()
	{
		File file = new File(downloadPath);

		try
		{
			URL url = new URL(fileUrl);

			Log.d("Downloader", "download begining...");
			Log.d("Downloader", "download url:" + url);
			Log.d("Downloader", "download location:" + downloadPath);

			 // to get the content length
			URLConnection ucon = url.openConnection();
			int totalDownloadSize = ucon.getContentLength();
				// download the file
			InputStream inputStream = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			FileOutputStream fos = new FileOutputStream(file);

			int count, totalDownloaded = 0;
			byte [] buffer = new byte [8192];

			// A chunk is read before the status is checked, so after a cancel one more read can
			// block, and its bytes are dropped.
			while ( (count=bis.read( buffer ) ) != -1 && downloadStatus != 3)
			{
				if (downloadStatus == 4)
				{
					if (notifyEventsHandler(0, 4, false))
						Log.d("Downloader","Download operation PAUSED!");

					Log.d("Downloader","Waiting for pause object...");
					synchronized (pauseMonitor)
					{
						// Waits only while still paused, so a resume or cancel that came first is
						// not lost. After waking, the chunk read before pausing is still written below.
						while (downloadStatus == 4)
							pauseMonitor.wait();
					}
				}
				else
				{
					if (lastSentStatusMsgType == 4)
					{
						if (notifyEventsHandler(0, 5, false))
							Log.d("Downloader","Download operation RESUMED!");
					}
				}

				fos.write( buffer, 0, count );
				totalDownloaded += count;
				// Progress is in tenths of a percent. For example, 4096 of 8192 bytes gives 500,
				// and a complete file gives 1000. It stays 0 while the size is unknown (-1).
				downloadProgress = (totalDownloadSize > 0) ? (int) (((float) totalDownloaded / (float) totalDownloadSize) * 1000f) : 0;
				// Sent forced, so every chunk produces a progress message.
				notifyEventsHandler(downloadProgress, 1, true);
			}

			// With no size known, a stream that ends is the whole file.
			downloadProgress = (totalDownloadSize > 0) ? (int) (((float) totalDownloaded / (float) totalDownloadSize) * 1000f) : 1000;

			fos.close( );
			bis.close( );

			// A stream shorter than the announced size lands in the else branch and is reported as
			// cancelled (3). For example, 4096 of 8192 bytes gives 500.
			if ( (downloadStatus != 3) && (downloadProgress >= 1000) )
			{
				// Forced so the listener sees the final 1000 even when the loop reported 0 for an
				// unknown size.
				notifyEventsHandler(downloadProgress, 1, true);
				if (notifyEventsHandler(0, 0, false)) 
				{
					Log.d("Downloader", "Download operation FINISHED succesfully!");
				}
			}
			else
			{
				if (notifyEventsHandler(0, 3, false))
					Log.d("Downloader", "Download CANCELED!");
			}
		}
		catch(Exception ex)
		{
			if (notifyEventsHandler(0, 2, false))
				Log.d("Downloader","Download FAILED!");

			// Only this failure path removes the partial file; a cancelled download leaves its
			// file on disk.
			if (file.exists()) 
			{
				Log.d("Downloader","Deleted partially downloaded file...");
				file.delete();
			}

			Log.d("Downloader", "Download exception in AsyncDownloadOperation...");
			ex.printStackTrace();
		}
	} 
}

//------------------------------------------------------------------------------------------------------//
