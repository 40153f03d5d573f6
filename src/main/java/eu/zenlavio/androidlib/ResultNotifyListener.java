/*
 * Outcome of a download request; DownloadMgr calls one of these per request.
 */
package eu.zenlavio.androidlib;

public interface ResultNotifyListener {
	void onSuccess();
	void onFail();
}
