/*
 * Declares four log levels, each taking a tag and a message, with or without a Throwable.
 * NoopLogger implements it by discarding every call.
 */
package com.symetra.netcast.sdk;

/**
 * Log sink behind EMCLog.
 */
interface ILogger {
	void d(String tag, String msg, Throwable exp);

	void d(String tag, String msg);

	void i(String tag, String msg, Throwable exp);

	void i(String tag, String msg);

	void w(String tag, String msg, Throwable exp);

	void w(String tag, String msg);

	void e(String tag, String msg, Throwable exp);

	void e(String tag, String msg);
}
