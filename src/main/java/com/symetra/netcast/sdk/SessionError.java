/*
 * Both numbers are set only by the constructor and never checked or changed. toString renders a
 * pair such as SessionError(2, 14).
 */
package com.symetra.netcast.sdk;

/**
 * Why a session failed to start or ended: a category (2 start, 4 connection, 5 end) and a code
 * within it.
 */
public final class SessionError {
	private int mCategory;
	private int mCode;

	public SessionError(int category, int code) {
		mCategory = category;
		mCode = code;
	}

	public int getCategory() {
		return mCategory;
	}

	public int getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		return "SessionError(" + mCategory + ", " + mCode + ")";
	}
}
