/*
 * Static logging front that forwards every call to a replaceable logger, a no-op logger until
 * setLogger runs.
 */
package com.symetra.netcast.sdk;

class EMCLog {
	private static Object sSyncRoot = new Object();

	public static ILogger sLogger = new NoopLogger();

	public static void setLogger(ILogger logger) {
		// Every method takes this same lock, so swapping the logger and each log call are
		// serialized and a call never runs on a half-set logger.
		synchronized (sSyncRoot) {
			sLogger = logger;
		}
	}

	public static void d(String tag, String msg, Throwable exp) {
		synchronized (sSyncRoot) {
			sLogger.d(tag, msg, exp);
		}
	}

	public static void d(String tag, String msg) {
		synchronized (sSyncRoot) {
			sLogger.d(tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable exp) {
		synchronized (sSyncRoot) {
			sLogger.i(tag, msg, exp);
		}
	}

	public static void i(String tag, String msg) {
		synchronized (sSyncRoot) {
			sLogger.i(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable exp) {
		synchronized (sSyncRoot) {
			sLogger.w(tag, msg, exp);
		}
	}

	public static void w(String tag, String msg) {
		synchronized (sSyncRoot) {
			sLogger.w(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable exp) {
		synchronized (sSyncRoot) {
			sLogger.e(tag, msg, exp);
		}
	}

	public static void e(String tag, String msg) {
		synchronized (sSyncRoot) {
			sLogger.e(tag, msg);
		}
	}

}
