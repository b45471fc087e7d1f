/*
 * Maps a command string from a broadcast onto a static FireflycastApi call and passes that call's
 * String reply back to the sender through setResultData.
 */
package org.dorvafen.morefuntv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Carries out the FireflycastApi command named by the "cmd" extra of an ACTION_BROADCAST_CMD
 * broadcast. Arguments come in extras named after the method's parameters; the command's return
 * value becomes the broadcast's result data.
 */
public class NetcastBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String cmd = intent.getStringExtra("cmd");
		// Stays null for an unknown or missing cmd, because equals on a null cmd is false, so the
		// sender then gets null result data rather than an error.
		String result = null;
		if ("getDeviceList".equals(cmd)) {
			result = FireflycastApi.getDeviceList();
		} else if ("connectDevice".equals(cmd)) {
			result = FireflycastApi.connectDevice(intent.getStringExtra("name"),
					intent.getStringExtra("mac"));
		} else if ("disconnect".equals(cmd)) {
			result = FireflycastApi.disconnect();
		} else if ("playFile".equals(cmd)) {
			result = FireflycastApi.playFile(intent.getStringExtra("name"),
					intent.getStringExtra("url"));
		} else if ("play".equals(cmd)) {
			result = FireflycastApi.play();
		} else if ("seekTime".equals(cmd)) {
			// A missing int extra defaults to 0, so seekTime without secs and setVolume without
			// percent both pass 0.
			result = FireflycastApi.seekTime(intent.getIntExtra("secs", 0));
		} else if ("setVolume".equals(cmd)) {
			result = FireflycastApi.setVolume(intent.getIntExtra("percent", 0));
		}
		// Result data reaches the sender only when the broadcast was sent ordered, for example
		// with sendOrderedBroadcast and a result receiver.
		setResultData(result);
	}
}
