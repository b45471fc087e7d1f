/*
 * Holds one thread guard, which compares the calling thread's Looper with the main Looper.
 */
package com.symetra.netcast.sdk;

import android.os.Looper;

class NetcastUtils {

	/**
	 * Throws IllegalStateException unless the caller runs on the main thread.
	 */
	public static void ensureInMainThread() {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Must be called in the main thread");
	}
}
