/*
 * Receives progress updates for a task, then either completion or a failure message.
 */
package com.motorola.photochannel.android.soap;

public interface ProgressReceiver {
	public void onProgressChanged(float progress);
	public void onProgressDone();
	public void onProgressFailed(String errorMessage);
}
