/*
 * A plain mutable holder for one status snapshot. Every field has a getter and a setter, and
 * nothing is validated, converted or derived, so whoever fills it decides the values and ranges.
 */
package com.symetra.netcast.sdk;

/**
 * The receiver's player status, as reported in reply to each ramp command.
 */
public class MediaStatus {
	private String mContentId;
	/**
	 * Stored as given with no unit conversion. In the stream tests a reply's current_time of 31
	 * comes back as 31.
	 */
	private int mCurrentTime;
	private int mDuration;
	/**
	 * Sequence number of the status. The stream tests build replies whose event_sequence matches
	 * the one the command was sent with.
	 */
	private int mEventSequence;
	private boolean mMuted;
	/**
	 * Raw state number stored as given; this class gives its values no names and does no range
	 * check.
	 */
	private int mState;
	private boolean mTimeProgress;
	private String mTitle;
	private int mVolume;

	public String getContentId() {
		return mContentId;
	}

	public void setContentId(String contentId) {
		mContentId = contentId;
	}

	public int getCurrentTime() {
		return mCurrentTime;
	}

	public void setCurrentTime(int currentTime) {
		mCurrentTime = currentTime;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public int getEventSequence() {
		return mEventSequence;
	}

	public void setEventSequence(int eventSequence) {
		mEventSequence = eventSequence;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void setMuted(boolean muted) {
		mMuted = muted;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	public boolean isTimeProgress() {
		return mTimeProgress;
	}

	public void setTimeProgress(boolean timeProgress) {
		mTimeProgress = timeProgress;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getVolume() {
		return mVolume;
	}

	public void setVolume(int volume) {
		mVolume = volume;
	}
}
