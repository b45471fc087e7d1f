/*
 * An ILogger whose eight methods have empty bodies. It keeps no state, so any number of callers
 * may share one instance, and its arguments, null or not, are never read.
 */
package com.symetra.netcast.sdk;

/**
 * Drops every log call.
 */
class NoopLogger implements ILogger {
	public void d(String tag, String msg, Throwable exp) {}

	public void d(String tag, String msg) {}

	public void i(String tag, String msg, Throwable exp) {}

	public void i(String tag, String msg) {}

	public void w(String tag, String msg, Throwable exp) {}

	public void w(String tag, String msg) {}

	public void e(String tag, String msg, Throwable exp) {}

	public void e(String tag, String msg) {}
}
