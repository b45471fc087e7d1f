/*
 * Controls a remote media player through JSON commands and turns its status replies into
 * MediaStatus objects. Each command method takes a sequence number from the shared static counter,
 * sends the message and records the send time under "prefix-sequence". onMessageReceived builds
 * the same key from a reply's cmd_id and event_sequence to log the round-trip time. Replies are
 * then filtered twice: after a seek, only the reply carrying the seek's sequence gets through, and
 * only statuses for the last loaded URL are passed on. Accepted statuses are posted to the Handler
 * and delivered to the subclass's updateMediaStatus.
 */
package com.symetra.netcast.sdk;

import android.os.Handler;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaProtocolMessageStream extends MessageStream {
	public static final int MAX_WAIT_TIME = 30000;
	private static final String TAG = "MediaProtocolMessageStream";
	
	private MediaStatus mStatus = null;
	/**
	 * A Handler built with no arguments posts to the Looper of the thread that constructs this
	 * stream, so updateMediaStatus runs on that thread.
	 */
	private Handler mHandler = new Handler();
	
	private boolean isCmdSeek = false;
	private String mCurrentId = null;
	private int seek_event_seq;
	/**
	 * Send times in milliseconds, keyed by "prefix-sequence"; a reply is timed only when its
	 * cmd_id equals the prefix its command used.
	 */
	private Map<String,Long> event_time_table=new Hashtable<String, Long>();
	
	public MediaProtocolMessageStream(String namespace) {
		super(namespace);
	}

	@Override
	public void onMessageReceived(JSONObject msg) {
		try {
			Log.d(TAG,"msg:"+msg.toString());
			int cmd_id = msg.getInt("cmd_id");
			JSONObject status = msg.getJSONObject("status");
			int eventsequence = status.getInt("event_sequence");
			
			// print tips
			String key = String.valueOf(cmd_id)+"-"+String.valueOf(eventsequence);
			if (event_time_table.containsKey(key))
			{
				LogTime(cmd_id,eventsequence,(System.currentTimeMillis()-event_time_table.get(key)));
			}
			// Replies whose sequence differs from the pending seek are dropped, and the flag
			// clears only on the matching reply, so status updates stop until that reply arrives;
			// the round-trip time of a dropped reply is still logged above.
			if (this.isCmdSeek)
			{
				if (seek_event_seq!=eventsequence){
					return;
				}
				isCmdSeek = false;
			}
			// Each message gets its own MediaStatus, so a posted Runnable that has not run yet
			// still delivers the status it was posted for.
			mStatus = new MediaStatus();
			final MediaStatus current = mStatus;
			mStatus.setContentId(status.getString("content_id"));
			mStatus.setCurrentTime(status.getInt("current_time"));
			mStatus.setDuration(status.getInt("duration"));
			mStatus.setEventSequence(eventsequence);
			mStatus.setMuted(status.getBoolean("muted"));
			mStatus.setState(status.getInt("state"));
			mStatus.setTimeProgress(status.getBoolean("time_progress"));
			mStatus.setTitle(status.getString("title"));
			mStatus.setVolume(status.getInt("volume"));
			
			// Passes statuses through while no media has been loaded, and afterwards only those
			// whose content_id equals the URL last given to loadMedia.
			if (mCurrentId == null || mCurrentId.equals(mStatus.getContentId())) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						updateMediaStatus(current);
					}
					
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void loadMedia(String url, String videoname)
	{		
		JSONObject obj = new JSONObject();
		int event_seq = bumpSeq();
		try {
			obj.put("cmd_id", RampConstants.RAMP_CMD_ID_START);
			obj.put("type", "START");
			obj.put("url",url);
			obj.put("videoname", videoname);
			obj.put("event_sequence",event_seq);
			this.sendMessage(obj);
			// From here on, statuses for any other content are not delivered.
			mCurrentId = url;
			event_time_table.put("0-"+String.valueOf(event_seq), System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	// Request ID sources
    static int seq = 0;
    static Object sSyncRoot = new Object();

    /**
     * All instances share this counter under sSyncRoot. The modulo wraps the counter to 0: from
     * 2147483646 the next value is 2147483647 % 2147483647 = 0, so seq + 1 never overflows and
     * results stay non-negative.
     */
    static public int bumpSeq() {
        synchronized (sSyncRoot) {
            // reset the counter if it counts too high
        	seq = (seq + 1) % Integer.MAX_VALUE;
            return seq;
        }
    }

	public void play()
	{
		int event_seq = bumpSeq();
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd_id", RampConstants.RAMP_CMD_ID_PLAY);
			obj.put("type", "PLAY");
			obj.put("event_sequence",event_seq);
			this.sendMessage(obj);
			event_time_table.put("2-"+String.valueOf(event_seq), System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void pause()
	{
		int event_seq = bumpSeq();
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd_id", RampConstants.RAMP_CMD_ID_PAUSE);
			obj.put("type", "PAUSE");
			obj.put("event_sequence",event_seq);
			this.sendMessage(obj);
			event_time_table.put("3-"+String.valueOf(event_seq), System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getPlayerState()
	{
		int event_seq = bumpSeq();
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd_id", RampConstants.RAMP_CMD_ID_INFO);
			obj.put("type", "INFO");
			obj.put("event_sequence",event_seq);
			this.sendMessage(obj);
			event_time_table.put("1-"+String.valueOf(event_seq), System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setVolume(int volume)
	{
		int event_seq = bumpSeq();
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd_id", RampConstants.RAMP_CMD_ID_SETVOLUME);
			obj.put("type", "SETVOLUME");
			obj.put("value",volume);
			obj.put("event_sequence",event_seq);
			this.sendMessage(obj);
			event_time_table.put("6-"+String.valueOf(event_seq), System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setMuted(boolean muted)
	{
		int event_seq = bumpSeq();
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd_id", RampConstants.RAMP_CMD_ID_MUTE);
			obj.put("type", "MUTE");
			obj.put("value",muted);
			obj.put("event_sequence",event_seq);
			this.sendMessage(obj);
			event_time_table.put("7-"+String.valueOf(event_seq), System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void selectMediaTracks(int seekTo)
	{
		int event_seq = bumpSeq();
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd_id", RampConstants.RAMP_CMD_ID_SEEKTO);
			obj.put("type", "SEEKTO");
			obj.put("value",seekTo);
			obj.put("event_sequence",event_seq);
			// Set before the send, so onMessageReceived filters for this sequence even when the
			// reply arrives before sendMessage returns.
			isCmdSeek = true;
			seek_event_seq = event_seq;
			this.sendMessage(obj);
			event_time_table.put("5-"+String.valueOf(event_seq), System.currentTimeMillis());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public abstract void updateMediaStatus(MediaStatus currentStatus);
	
	/**
	 * Lets one thread wait for a status reply that another thread supplies through setResponse.
	 */
	public class MediaProtocolCommand {
		
		JSONObject sendmessage;
		
		public JSONObject getSendmessage() {
			return sendmessage;
		}

		public void setSendmessage(JSONObject sendmessage) {
			this.sendmessage = sendmessage;
		}

		Object mResponseReceivedLock = null;
		MediaStatus response;
		
		/**
		 * Registers a fresh lock object, then waits on it for at most MAX_WAIT_TIME (30000 ms) or
		 * until setResponse notifies it. Returns true when a response is stored, which may be one
		 * left over from an earlier call unless clearResponse was called.
		 */
		public boolean waitForResponse() {
			synchronized (this) {
				mResponseReceivedLock = new Object();
			}
			synchronized (mResponseReceivedLock) {
				try {
					mResponseReceivedLock.wait(MAX_WAIT_TIME);
				} catch (InterruptedException e) {
					Log.d(TAG, "wait for response interrupted");
				}
			}
			// no longer need the lock; cleared under this, where setResponse reads it
			synchronized (this) {
				mResponseReceivedLock = null;
			}
			return response != null;
		}
		
		/**
		 * Stores the response only while a waiter has a lock registered, so a response that
		 * arrives with no one waiting is discarded. Holding this keeps the lock from being cleared
		 * between the null check and notify.
		 */
		public void setResponse(MediaStatus response) {
			synchronized (this) {
				if (mResponseReceivedLock != null) {
					synchronized (mResponseReceivedLock) {
						this.response = response;
						mResponseReceivedLock.notify();
					}
				}
			}
		}
		
		public MediaStatus getResponse() {
			return response;
		}
		
		public void clearResponse() {
			response = null;
		}
	}
	
	/**
	 * Maps a command id to its name for the timing log; an unknown id leaves the name empty. START
	 * logs a separator line first, and the id and name are right-aligned in 8-character fields.
	 */
	private void LogTime(int id, int event_seq, long time)
	{
		String name ="";
		switch (id) {
		case RampConstants.RAMP_CMD_ID_START: name = "START";
				break;
		case RampConstants.RAMP_CMD_ID_INFO: name = "INFO";
				break;
		case RampConstants.RAMP_CMD_ID_PLAY:	name = "PLAY";
				break;
		case RampConstants.RAMP_CMD_ID_PAUSE:	name = "PAUSE";
				break;
		case RampConstants.RAMP_CMD_ID_STOP:	name = "STOP";
				break;
		case RampConstants.RAMP_CMD_ID_SEEKTO:	name = "SEEKTO";
				break;
		case RampConstants.RAMP_CMD_ID_SETVOLUME:	name = "SETVOLUME";
				break;
		case RampConstants.RAMP_CMD_ID_MUTE:	name = "MUTE";
				break;
		case RampConstants.RAMP_CMD_ID_DELETE:	name = "DELETE";
				break;
		}
		
		if (name.equalsIgnoreCase("start"))
		{
			
			Log.d("TimeStamp", ">>>>>>>>>>>>>>>>>>>>>>>>>>>switch video<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		}
		Log.d("TimeStamp", String.format("%8d", event_seq) + String.format("%8s",("<"+name+">")) + "-----------------------------  " + time +"ms");
	}
}
