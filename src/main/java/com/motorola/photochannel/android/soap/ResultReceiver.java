/*
 * Takes one asynchronous call's outcome, which is either a result or an Exception.
 */
package com.motorola.photochannel.android.soap;

public abstract interface ResultReceiver {
 public abstract void onResultReceived(Object obj);
}
