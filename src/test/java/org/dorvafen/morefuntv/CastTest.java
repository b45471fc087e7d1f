/*
 * Drives FireflycastApi end to end against a ReceiverStandIn on the local machine, with Host
 * standing in for the device's Wi-Fi and its user. Each test starts a fresh receiver and stops it
 * afterwards, which also frees the receiver's UDP port 1900 for the next test. Player state is
 * read from the STATUS extra of the newest callback kept by ShadowFireflycastApi. Anything the app
 * does on other threads or posts to the main looper is waited for with Await or host.settle, which
 * run the main looper between checks.
 */
package org.dorvafen.morefuntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiManager;

import com.symetra.netcast.sdk.CastDevice;
import com.symetra.netcast.sdk.ReceiverStandIn;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.dorvafen.stubs.Await;
import org.dorvafen.stubs.Host;
import org.dorvafen.stubs.ShadowFireflycastApi;
import org.dorvafen.stubs.ShadowFrameListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
	private static final String NAME = "Living Room", MAC = "02:1a:11:00:00:01";
	private ReceiverStandIn receiver;
	private Host host;
	private XBMCApplication app;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed, so the tests never assume a port and read the bound one back through
		// getPort().
		receiver = ReceiverStandIn.start(NAME, MAC, 0);
		host = new Host();
		app = FireflycastApi.application;
		// The callback list is static and shared by all tests, so it is cleared here; otherwise
		// lastStatus could see a status left by an earlier test.
		ShadowFireflycastApi.callbacks.clear();
	}

	@After
	public void tearDown() throws Exception {
		receiver.stop();
	}

	/**
	 * Gives an empty string before any callback, so contains() checks simply fail instead of
	 * throwing on an empty list.
	 */
	private String lastStatus() {
		int n = ShadowFireflycastApi.callbacks.size();
		return n == 0 ? "" : ShadowFireflycastApi.callbacks.get(n - 1).getStringExtra("STATUS");
	}

	/**
	 * Polls for up to 5 seconds; a status reached and then replaced by a newer callback within one
	 * poll is not seen, because only the last callback is read.
	 */
	private boolean statusShows(String element) throws InterruptedException {
		return Await.until(() -> lastStatus().contains(element), 5000);
	}

	@Test
	public void deviceListFindsReceiverAndAccessPointThenWifiOffAlerts() throws Exception {
		// Adds a scanned access point, so the list must hold both it and the receiver found by the
		// search. The expected keyCode bbcc is the last two octets of the BSSID 98:3b:16:aa:bb:cc
		// with the colon dropped.
		host.exec("scan Netcast-AP 98:3b:16:aa:bb:cc");
		String list = FireflycastApi.getDeviceList();
		assertTrue(list, list.contains("macAddr=\"" + MAC + "\"") && list.contains(
				"port=\"" + receiver.getPort() + "\"") && list.contains(">" + NAME + "</device>"));
		assertTrue(list, list.contains("isAp=\"true\"") && list.contains("keyCode=\"bbcc\">Netcast-AP</device>"));
		// split drops the trailing empty string after the last closing tag, so a length of 2 means
		// exactly two device entries.
		assertEquals(2, list.split("</device>").length);

		// With Wi-Fi off, getDeviceList gives an empty string. host.toasts is filled only when
		// settle reports, so settle must run before the toast is checked.
		host.wifi().setWifiEnabled(false);
		assertEquals("", FireflycastApi.getDeviceList());
		host.settle(0);
		assertEquals("Please enable and connect WiFi!", host.toasts.get(0));

		// a result still queued on the main thread when a search reports no list at all
		app.mSearchListener.onResult(new CastDevice((Inet4Address) InetAddress.getByName("127.0.0.1"), 8009));
		app.mSearchListener.onResultList(null);
		host.settle(0);
		// The result delivered before the null list is still applied, so one device remains in
		// deviceslist.
		assertEquals(1, app.deviceslist.size());
	}

	@Test
	public void castSessionPlaysSeeksSetsVolumeAndEnds() throws Exception {
		// An empty string means the request was accepted. The session starts asynchronously, so
		// the test waits until it has started and the app name reads Remote Player.
		assertEquals("", FireflycastApi.connectDevice(NAME, MAC));
		assertTrue(Await.until(() -> app.getSession() != null && app.getSession().hasStarted()
				&& "Remote Player".equals(app.getAppname()), 5000));

		// playFile only sends the request, so the content id, state and title are awaited from the
		// status callbacks that follow.
		assertEquals("", FireflycastApi.playFile("Demo", "http://127.0.0.1/demo.mp4"));
		assertTrue(statusShows("<content_id>http://127.0.0.1/demo.mp4</content_id>"));
		assertTrue(statusShows("<state>2</state>"));
		assertTrue(lastStatus().contains("<title>Demo</title>"));

		// play() toggles the player: the first call after a start moves the state to 3, and the
		// second moves it back to 2.
		FireflycastApi.play();
		assertTrue(statusShows("<state>3</state>"));
		FireflycastApi.play();
		assertTrue(statusShows("<state>2</state>"));

		FireflycastApi.seekTime(30);
		assertTrue(statusShows("<current_time>30</current_time>"));

		// Volume changes are relative: the receiver adds the value to its volume, which starts at
		// 50, and clamps the result to 0–100, so 50 + 5 = 55, then 55 − 10 = 45.
		FireflycastApi.setVolume(5);
		assertTrue(statusShows("<volume>55</volume>"));
		FireflycastApi.setVolume(-10);
		assertTrue(statusShows("<volume>45</volume>"));

		// After disconnect, the app must drop both its session and its device, and the last
		// message the receiver got must be the end-session request.
		FireflycastApi.disconnect();
		assertTrue(Await.until(() -> app.getSession() == null && app.getDevice() == null, 5000));
		assertTrue(receiver.received.get(receiver.received.size() - 1).contains("end-session"));
	}

	@Test
	public void unknownDeviceAndNoSessionAreRefused() {
		// A MAC not in the device list, and playFile with no session, are both refused with an
		// rtCode of -1 rather than an exception.
		assertTrue(FireflycastApi.connectDevice("Kitchen", "02:1a:11:00:00:99").startsWith("<rtCode>-1</rtCode>"));
		assertTrue(FireflycastApi.playFile("Demo", "http://127.0.0.1/demo.mp4").startsWith("<rtCode>-1</rtCode>"));
	}

	@Test
	public void accessPointDeviceOpensNetcastSetup() throws Exception {
		host.exec("scan Netcast-AP 98:3b:16:aa:bb:cc");
		// Connecting to an access point opens no cast session. It starts the netcast InitActivity
		// instead, with FLAG_ACTIVITY_NEW_TASK because it is started from the application context.
		assertEquals("", FireflycastApi.connectDevice("Netcast-AP", "98:3b:16:aa:bb:cc"));
		Intent setup = shadowOf(app).getNextStartedActivity();
		assertEquals("com.symetra.netcast.activity.InitActivity", setup.getComponent().getClassName());
		assertTrue((setup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(app.getSession());
	}

	@Test
	public void commandBroadcastIsCarriedOutWithResultData() throws Exception {
		// A one-element array lets the anonymous result receiver hand back the result data it
		// reads.
		final String[] result = new String[1];
		Intent cmd = new Intent(FireflycastApi.ACTION_BROADCAST_CMD).putExtra("cmd", "playFile")
				.putExtra("name", "Demo").putExtra("url", "http://127.0.0.1/demo.mp4");
		// The broadcast is ordered, so the result data set by the app's command receiver reaches
		// this final receiver; settle then delivers it on the main looper.
		app.sendOrderedBroadcast(cmd, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, null, null);
		host.settle(0);
		assertEquals("<rtCode>-1</rtCode><rtMsg>没有连接设备</rtMsg>", result[0]);
	}

	@Test
	public void wifiDisablingClearsSessionAndDisabledAsksToEnable() throws Exception {
		FireflycastApi.connectDevice(NAME, MAC);
		assertTrue(Await.until(() -> app.getSession() != null && app.getSession().hasStarted(), 5000));

		// WIFI_STATE_DISABLING alone must clear the session, device and app name. Only
		// WIFI_STATE_DISABLED then produces the toast asking to enable Wi-Fi.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
		host.settle(0);
		assertTrue(app.getSession() == null && app.getDevice() == null && app.getAppname() == null);

		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		host.settle(0);
		assertEquals(app.getString(R.string.wifi_enable_toast_note), host.toasts.get(0));
	}

	@Test
	public void frameReachesNativeSide() {
		// The listener must pass the very same texture object on to _onFrameAvailable, where the
		// shadow records it.
		SurfaceTexture texture = new SurfaceTexture(false);
		new XBMCOnFrameAvailableListener().onFrameAvailable(texture);
		assertEquals(texture, ShadowFrameListener.frames.get(ShadowFrameListener.frames.size() - 1));
	}
}
