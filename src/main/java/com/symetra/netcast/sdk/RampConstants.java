/*
 * Collects the string names and numeric codes used in the ramp namespace: command names and their
 * ids, player status codes, keys for command fields and keys for cast status fields.
 */
package com.symetra.netcast.sdk;

public class RampConstants {
	public static final String NAMESPACE_RAMP = "ramp";
	
	/**
	 * Command names; the ids below follow a different order, and DELETE, listed second here, has
	 * id 8.
	 */
	public static final String RAMP_CMD_START = "START";
	public static final String RAMP_CMD_DELETE = "DELETE";
	public static final String RAMP_CMD_INFO = "INFO";
	public static final String RAMP_CMD_PLAY = "PLAY";
	public static final String RAMP_CMD_PAUSE = "PAUSE";
	public static final String RAMP_CMD_STOP = "STOP";
	public static final String RAMP_CMD_SEEKTO = "SEEKTO";
	public static final String RAMP_CMD_SETVOLUME = "SETVOLUME";
	public static final String RAMP_CMD_MUTE = "MUTE";
	
	/**
	 * The ids run from 0 to 8 without gaps, one for each of the nine command names above.
	 */
	public static final int RAMP_CMD_ID_START = 0;
	public static final int RAMP_CMD_ID_INFO = 1;
	public static final int RAMP_CMD_ID_PLAY = 2;
	public static final int RAMP_CMD_ID_PAUSE = 3;
	public static final int RAMP_CMD_ID_STOP = 4;
	public static final int RAMP_CMD_ID_SEEKTO = 5;
	public static final int RAMP_CMD_ID_SETVOLUME = 6;
	public static final int RAMP_CMD_ID_MUTE = 7;
	public static final int RAMP_CMD_ID_DELETE = 8;
	
	/**
	 * Player status codes start at 1, so 0 matches none of them.
	 */
	public static final int PLAYER_STATUS_PREPAREING = 1;
	public static final int PLAYER_STATUS_PLAYING = 2;
	public static final int PLAYER_STATUS_PAUSE = 3;
	public static final int PLAYER_STATUS_STOP = 4;
	public static final int PLAYER_STATUS_IDLE = 5;
	public static final int PLAYER_STATUS_BUFFERING = 6;
	
	/**
	 * Key names for command fields; RAMP_CMD_KEY_EVENT_SEQ has the same text as
	 * RAMP_CAST_STATUS_EVENT_SEQUENCE.
	 */
	public static final String RAMP_CMD_KEY_ID = "cmd_id";
	public static final String RAMP_CMD_KEY_VALUE = "value";
	public static final String RAMP_CMD_KEY_TYPE = "type";
	public static final String RAMP_CMD_KEY_STATUS = "status";
	public static final String RAMP_CMD_KEY_VIDEO_NAME = "videoname";
	public static final String RAMP_CMD_KEY_EVENT_SEQ = "event_sequence";
	public static final String RAMP_CMD_KEY_URL = "url";
	
	/**
	 * Key names for the fields of a cast status.
	 */
	public static final String RAMP_CAST_STATUS_CONTENT_ID = "content_id";
	public static final String RAMP_CAST_STATUS_TIME_PROGRESS = "time_progress";
	public static final String RAMP_CAST_STATUS_STATE = "state";
	public static final String RAMP_CAST_STATUS_CURRENT_TIME = "current_time";
	public static final String RAMP_CAST_STATUS_DURATION = "duration";
	public static final String RAMP_CAST_STATUS_VOLUME = "volume";
	public static final String RAMP_CAST_STATUS_MUTED = "muted";
	public static final String RAMP_CAST_STATUS_TITLE = "title";
	public static final String RAMP_CAST_STATUS_EVENT_SEQUENCE = "event_sequence";
	
	
}
