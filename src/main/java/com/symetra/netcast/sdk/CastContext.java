/*
 * Holds the application Context and builds a user-agent string from the package name and
 * versionName, followed by the device's http.agent text from its first parenthesis onward. The
 * constructor throws IllegalArgumentException for a null context, a missing package name, an
 * unknown package or a null version.
 */
package com.symetra.netcast.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CastContext {
	public final static String VERSION = "0.0.1";

	private Context mApplicationContext = null;
	private String mBuiltUserAgent;

	/**
	 * 初始化Netcast环境
	 * @param applicationContext 应用程序Context(请使用Application的Context，
	 * 而不是Activity的Context)
	 * @throws IllegalArgumentException applicationContext不合法
	 * */
	public CastContext(Context applicationContext)
			throws IllegalArgumentException {
		if (applicationContext == null)
			throw new IllegalArgumentException("invalid application context");

		mApplicationContext = applicationContext;

		String appPackage = mApplicationContext.getPackageName();
		if (appPackage == null)
			throw new IllegalArgumentException("invalid application context");

		String appVersion;
		try {
			appVersion = mApplicationContext.getPackageManager().getPackageInfo(appPackage, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException("invalid application context");
		}
		if (appVersion == null)
			throw new IllegalArgumentException("invalid application context");

		// Example: package "app.demo" and version "1.0" with an agent of "Dalvik/2.1.0 (Linux; U)"
		// give "app.demo/1.0 (Linux; U)".
		String appInfo = appPackage + "/" + appVersion;
		String deviceAgent = System.getProperty("http.agent");
		int parenIndex = deviceAgent.indexOf('(');

		// If the agent has no '(' or starts with one, only "package/version" is used.
		if (parenIndex > 0) {
			mBuiltUserAgent = appInfo + " " + deviceAgent.substring(parenIndex);
		} else {
			mBuiltUserAgent = appInfo;
		}
	}

	public String getUserAgent() {
		return mBuiltUserAgent;
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}

	public void dispose() {

	}
}
