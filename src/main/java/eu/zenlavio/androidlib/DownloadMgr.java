/*
 * Queues URL downloads and runs them one at a time per manager; two managers, named XML and BMP,
 * are created lazily. A request for a URL already waiting in the queue adds its callback to the
 * static callbacks map, shared by both managers, instead of queueing the URL again.
 * beginDownloadTask takes the head of the queue and executes its AsyncTask. That task reads the
 * body in the background and hands the bytes to the request's callback and any extra callbacks.
 * Back on the main thread it reports success or failure and calls beginDownloadTask again, which
 * chains the queue until it is empty.
 */
package eu.zenlavio.androidlib;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class DownloadMgr
{
	static private DownloadMgr meXML	= null;
	static private DownloadMgr meBMP 	= null;
    /**
     * Extra callbacks per URL. Duplicate requests fill it, and each entry is cleared when that
     * URL's task reports its result.
     */
    static private Map<URL, ArrayList<MgrCallback>> callbacks = Collections.synchronizedMap(new HashMap<URL, ArrayList<MgrCallback>>());

	public abstract static class DownloadMgrCallbackXML implements MgrCallback
	{
		/**
		 * XML callbacks take raw bytes, so the Bitmap variant is a final no-op here.
		 */
		@Override
		public final void afterDownloadAsyncPostprocess(Bitmap result) throws Exception 	{ };
	}

	public abstract static class DownloadMgrCallbackBMP implements MgrCallback
	{
		/**
		 * BMP callbacks make the byte-array variant a no-op, leaving the Bitmap variant to be
		 * implemented.
		 */
		@Override
		public void afterDownloadAsyncPostprocess(byte[] byteArray) throws Exception		{ };
	}

	private class DownloadFileDesc
	{
		public final URL url;
		public final MgrCallback callback;

		DownloadFileDesc(int uniqueId, URL fileUrl, MgrCallback listener)
		{
			url = fileUrl;
			callback = listener;
		}

		/**
		 * Set after construction and before the desc is queued. Each desc gets a new task because
		 * an AsyncTask can execute only once.
		 */
		public AsyncTask<DownloadFileDesc, Void, DownloadFileDesc> task;
	}

	public static DownloadMgr getXMLInstance()
	{
		// Created on the first call and reused after that; the name is used only in log text.
		if(null == meXML ) meXML = new DownloadMgr("XML");
		return meXML;
	}

	public static DownloadMgr getBMPInstance()
	{
		if(null == meBMP ) meBMP = new DownloadMgr("BMP");
		return meBMP;
	}

	private final ArrayDeque<DownloadFileDesc> _que = new ArrayDeque<DownloadFileDesc>();
	private final String localName;

	/**
	 * Task of the current download, or null once the queue has drained. A new request starts work
	 * only when this is null or finished.
	 */
	AsyncTask<DownloadFileDesc, Void, DownloadFileDesc> _currentTask = null;
	URL _currentUrl = null;

	private DownloadMgr(String name)
	{
		localName = name;
	}

	private void logOnDownloadBegin(String file)
	{
		logStatus(Level.INFO, String.format("Starting to download '%s'", file));
	}

	private void logOnDownloadFinish(String file, boolean status)
	{
		if (status) {
			logStatus(Level.INFO, String.format("download success '%s'", file));
		} else {
			logStatus(Level.WARNING, String.format("download failed '%s'", file));
		}		
	}

	private void logOnPushToDownload(String file, boolean asFirst)
	{
		final String position = (asFirst) ? "first" : "last";
		if (_que.contains(file)) {
			logStatus(Level.FINE, String.format("Warning!!! Adding item '%s' to download que as %s but item alerdy in que!", file, position));
		} else {
			logStatus(Level.INFO, String.format("Adding item '%s' to download que as %s", file, position));
		}
	}


	/**
	 * Called from the request methods and from a finished task's callbacks. With an empty queue it
	 * clears the current task, so the next request starts at once.
	 */
	private synchronized void beginDownloadTask()
	{
		if (!_que.isEmpty())
		{
			DownloadFileDesc nextDesc = _que.pollFirst();
			_currentTask = nextDesc.task;
			_currentUrl = nextDesc.url;
			_currentTask.execute(nextDesc);
		}
		else
		{
			_currentTask = null;
			_currentUrl = null;
		}
	}

	private void initDownloadAsLast(DownloadFileDesc desc)
	{
		logOnPushToDownload(desc.url.toExternalForm(), false);
		_que.addLast(desc);
		if ( (_currentTask == null) || (_currentTask.getStatus()==AsyncTask.Status.FINISHED) )
		{
			beginDownloadTask();
		}
	}

	private void initDownloadAsFirst(DownloadFileDesc desc)
	{
		logOnPushToDownload(desc.url.toExternalForm(), true);
		// Goes ahead of the queued items but does not interrupt the download already running.
		_que.addFirst(desc);
		if ( (_currentTask == null) || (_currentTask.getStatus()==AsyncTask.Status.FINISHED) )
		{
			beginDownloadTask();
		}
	}

	synchronized public void asyncDownloadXML(URL url, DownloadMgrCallbackXML callback)
	{
		// Only queued items count, so a second request for the URL currently downloading queues a
		// fresh download instead of joining it.
		if(isUrlOnTheList(url)) {
			addCallback(url, callback);
		} else {
			DownloadFileDesc desc = new DownloadFileDesc(0, url, callback);
			desc.task =  new DownloadXMLTask();
			initDownloadAsLast(desc);
		}

	}

	synchronized public void asyncDownloadXMLAsFirst(URL url, DownloadMgrCallbackXML callback)
	{
		if(isUrlOnTheList(url)) {
			addCallback(url, callback);
		} else {
			DownloadFileDesc desc = new DownloadFileDesc(0, url, callback);
			desc.task =  new DownloadXMLTask();
			initDownloadAsFirst(desc);
		}
	}
	
    public void addCallback(URL url, MgrCallback callback) 
    {
    	if(callbacks.containsKey(url)) {
    		callbacks.get(url).add(callback);
    	} else {
    		ArrayList<MgrCallback> list = new ArrayList<MgrCallback>();
    		list.add(callback);
    		callbacks.put(url, list);
    	}
    }

	private class DownloadXMLTask extends AsyncTask<DownloadFileDesc, Void, DownloadFileDesc>
	{
		private URL url;
		private boolean asyncOperationSuccess;

		@Override
		protected DownloadFileDesc doInBackground(DownloadFileDesc... params)
		{
			DownloadFileDesc downloadFileDesc = params[0];
			url = downloadFileDesc.url;
			logOnDownloadBegin(url.toExternalForm());

			HttpURLConnection con = null;
			try
			{
				con = (HttpURLConnection)url.openConnection();
				// Connect timeout in milliseconds.
				con.setConnectTimeout(6000);
				InputStream is = con.getInputStream();


				// The whole body is held in memory before any callback sees it.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] tmpbuf = new byte[16384];
				while (true)
				{
					int l = is.read(tmpbuf);
					if (l == -1)
					{
						break;
					}
					baos.write(tmpbuf, 0, l);
				}

				is.close();
				con.disconnect();

				byte[] byteArrayResult = baos.toByteArray();
				 
				// Post-processing runs on the background thread. An exception from any callback
				// here makes the whole download count as failed.
				downloadFileDesc.callback.afterDownloadAsyncPostprocess(byteArrayResult);
				ArrayList<MgrCallback> callbacksToProceed = callbacks.get(url); 
		        if(callbacksToProceed != null) {
		        	for(int i=0, end=callbacksToProceed.size(); i<end; ++i) {
		        		callbacksToProceed.get(i).afterDownloadAsyncPostprocess(byteArrayResult);
		        	}
		        }
				
				asyncOperationSuccess = true;
				logOnDownloadFinish(url.toExternalForm(), true);
				return downloadFileDesc;
			}
			catch (IOException e)
			{
				if (con != null) con.disconnect();
				logOnDownloadFinish(url.toExternalForm(), false);
				asyncOperationSuccess = false;
				return downloadFileDesc;
			}
			catch (Exception e)
			{
				logOnDownloadFinish(url.toExternalForm(), false);
				asyncOperationSuccess = false;
				return downloadFileDesc;
			}
				}

		@Override
		protected void onCancelled(DownloadFileDesc result)
		{
			// A cancel is reported as a failure to every callback, and the queue then moves on to
			// the next item.
			asyncOperationSuccess = false;
			result.callback.onFail();
		    ArrayList<MgrCallback> callbacksToProceed = callbacks.get(url); 
	        if(callbacksToProceed != null) {
	        	for(int i=0, end=callbacksToProceed.size(); i<end; ++i) {
	        		callbacksToProceed.get(i).onFail();
	        	}
	        	callbacks.remove(url);
	        }
			super.onCancelled(result);
			beginDownloadTask();
		}

		@Override
		protected void onPostExecute(DownloadFileDesc result)
		{

			if (asyncOperationSuccess)
			{
				// Runs on the main thread after doInBackground. The request's own callback gets
				// the outcome first, then the extra callbacks.
				result.callback.onSuccess();
			}
			else
			{
				result.callback.onFail();
			}
		    ArrayList<MgrCallback> callbacksToProceed = callbacks.get(url); 
	        if(callbacksToProceed != null) {
	        	for(int i=0, end=callbacksToProceed.size(); i<end; ++i) {
	        		if(asyncOperationSuccess == true) {
	        			callbacksToProceed.get(i).onSuccess();
	        		} else {
	        			callbacksToProceed.get(i).onFail();
	        		}
	        	}
	        	// Removing the entry lets a later request for the same URL start a new download
	        	// with fresh callbacks.
	        	callbacks.remove(url);
	        }
			super.onPostExecute(result);
			// Starting the next queued item here is what keeps the queue moving.
			beginDownloadTask();
		}
	}

	// The URL currently being downloaded is not treated as listed; only queued items are checked
	private boolean isUrlOnTheList(URL url)
	{
		boolean isFound = false;
		if (_currentUrl == null || !_currentUrl.equals(url))
		{
			Iterator<DownloadFileDesc> iter = _que.iterator();
			while (iter.hasNext())
			{
				DownloadFileDesc desc = iter.next();
				if (desc.url.equals(url)) {
					isFound = true;
					break;
				}
			}
		}
		return isFound;
	}

	private void logStatus(Level level, String extrainfo)
	{
		String output = String.format("%s: QueSize = %d", localName, _que.size());
		if (null != extrainfo)
		{
			output += " | " + extrainfo;
		}
	}
}
