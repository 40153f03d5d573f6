/*
 * Receives a downloaded result, as a Bitmap or as bytes, before the outcome is reported.
 */
package eu.zenlavio.androidlib;

import android.graphics.Bitmap;

public interface MgrCallback extends ResultNotifyListener {
	void afterDownloadAsyncPostprocess(Bitmap result) throws Exception;
	void afterDownloadAsyncPostprocess(byte[] byteArray) throws Exception;
}
