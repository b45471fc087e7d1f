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

	public static String getDeviceList() {
		String deviceList = "";
		FireflycastApi.application.getDeviceList();
		for (int i = 0; i < 100; i++) {
			Log.d(TAG, "test: getDeviceList--" + i + " "
					+ FireflycastApi.application.isSearching);
			if (FireflycastApi.application.isSearching == true) {
				FireflycastApi.sleep(500);
			} else {
				deviceList = FireflycastApi.application.devices;
				break;
			}
		}
		return deviceList;
	}

	private static CastDevice getDevice(String deviceId, String deviceName) {
		CastDevice device = application.getDevice(deviceId, deviceName);
		// Not found yet: refresh the device list and look it up once more
		if (device == null) {
			FireflycastApi.getDeviceList();
			FireflycastApi.sleep(500);
			device = application.getDevice(deviceId, deviceName);
		}
		return device;
	}

	public static String connectDevice(String deviceId, String deviceName) {
		String xml = "";
		CastDevice device = getDevice(deviceId, deviceName);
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

	public static String playFile(String mrl, String pos) {
		String xml = "";
		if (application.getSession() == null) {
			xml = "<rtCode>-1</rtCode><rtMsg>没有连接设备</rtMsg>";
		} else {
			application.playFile(mrl, pos);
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

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Log.e(TAG, "test:", e);
		}
	}
	
	static native void _onCallback(Intent intent);
}
