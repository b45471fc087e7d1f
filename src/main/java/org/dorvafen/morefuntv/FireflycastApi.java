/*
 * Static bridge to the cast functions of the shared XBMCApplication, which must be assigned to
 * application before any call. Each command returns an XML fragment string. It is empty when the
 * command goes ahead or its outcome is not checked. It is an rtCode -1 fragment when the device is
 * missing or there is no session. Calls can block the current thread while discovery runs.
 */
package org.dorvafen.morefuntv;

import android.content.Intent;
import android.util.Log;

import com.symetra.netcast.sdk.CastDevice;

public class FireflycastApi {
	public static XBMCApplication application;

	public static String ACTION_BROADCAST_CMD = "android.intent.action.MF_FIREFLYCAST_CMD";
	
	public static String ACTION_PLAYER_STATUS = "ACTION_PLAYER_STATUS";
	public static String ACTION_CONNECTDEVICE_RESULT = "ACTION_CONNECTDEVICE_RESULT";
	
	private static final String TAG = "MF/FireflycastApi";

	/**
	 * Checks isSearching up to 100 times with 500 ms sleeps, about 50 seconds at most. If the
	 * search is still running after that, it returns an empty string.
	 */
	public static String getDeviceList() {
		String deviceList = "";
		FireflycastApi.application.getDeviceList();
		for (int i = 0; i < 100; i++) {
			Log.d(TAG, "test: getDeviceList--" + i + " "
					+ FireflycastApi.application.isSearching);
			if (FireflycastApi.application.isSearching) {
				FireflycastApi.sleep(500);
			} else {
				deviceList = FireflycastApi.application.devices;
				break;
			}
		}
		return deviceList;
	}

	private static CastDevice getDevice(String name, String mac) {
		CastDevice device = application.getDevice(name, mac);
		// Not found yet: refresh the device list and look it up once more
		if (device == null) {
			FireflycastApi.getDeviceList();
			FireflycastApi.sleep(500);
			device = application.getDevice(name, mac);
		}
		return device;
	}

	public static String connectDevice(String name, String mac) {
		String xml = "";
		CastDevice device = getDevice(name, mac);
		if (device != null) {
			application.connectDevice(device);
		} else {
			xml = "<rtCode>-1</rtCode><rtMsg>无此设备</rtMsg>";
		}
		return xml;
	}

	public static String disconnect() {
		String xml = "";
		application.disconnect();
		return xml;
	}

	public static String playFile(String name, String url) {
		String xml = "";
		if (application.getSession() == null) {
			xml = "<rtCode>-1</rtCode><rtMsg>没有连接设备</rtMsg>";
		} else {
			application.playFile(name, url);
		}
		return xml;
	}

	public static String play() {
		String xml = "";
		application.play();
		return xml;
	}

	public static String seekTime(int secs) {
		String xml = "";
		application.seekTime(secs);
		return xml;
	}

	public static String setVolume(int percent) {
		String xml = "";
		application.setVolume(percent);
		return xml;
	}

	/**
	 * An interrupt is logged and ends the sleep early. Catching it clears the thread's interrupt
	 * flag, which is not set again.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Log.e(TAG, "test:", e);
		}
	}
	
	static native void _onCallback(Intent intent);
}
