/*
 * Keeps one app-wide link to a networked cast receiver. It listens for WiFi changes and command
 * broadcasts, searches for devices, opens an application session on a chosen device and drives
 * playback over a "ramp" media message stream. Search results fill the shared deviceslist and the
 * devices string; once a session starts, its listener attaches the stream and turns on a
 * background thread that asks for player state every second. Each status reply is posted to the
 * main handler, checked against the current content id, stored in state and related fields, and
 * passed to FireflycastApi as a status intent that play() later relies on.
 */
package org.dorvafen.morefuntv;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.symetra.netcast.sdk.ApplicationMetadata;
import com.symetra.netcast.sdk.ApplicationSession;
import com.symetra.netcast.sdk.CastContext;
import com.symetra.netcast.sdk.CastDevice;
import com.symetra.netcast.sdk.MediaProtocolMessageStream;
import com.symetra.netcast.sdk.MediaStatus;
import com.symetra.netcast.sdk.MimeData;
import com.symetra.netcast.sdk.RampConstants;
import com.symetra.netcast.sdk.ServerSearcher;
import com.symetra.netcast.sdk.SessionError;

import java.util.ArrayList;
import java.util.Iterator;

public class XBMCApplication extends Application {

	private static final String PROTO_TYPE = "ramp";
	private final String TAG = "MF/XBMCApplication";
	private static final String APP_NAME = "Remote Player";
	private WifiManager mWifiManager;
	/**
	 * Set true by the search listener's onStart and false at the end of onResultList.
	 */
	public boolean isSearching = true;
	/**
	 * Last device description built by onResultList; getDeviceList clears it before each search.
	 */
	public String devices = "";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "XBMCApplication onCreate...");

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
		IntentFilter wifiIntentFilter = new IntentFilter();
		wifiIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiStateReceiver, wifiIntentFilter);
		
		NetcastBroadcastReceiver netcastBroadcastReceiver = new NetcastBroadcastReceiver();
		IntentFilter netcastIntentFilter = new IntentFilter();
		netcastIntentFilter.addAction(FireflycastApi.ACTION_BROADCAST_CMD);
		registerReceiver(netcastBroadcastReceiver, netcastIntentFilter);

		// getDeviceList and startSession use these, so onCreate must have run before either is
		// called.
		mCastContext = new CastContext(getApplicationContext());
		mServerSearcher = new ServerSearcher();

		// Gives FireflycastApi a handle on this instance so broadcast commands can reach it.
		FireflycastApi.application = this;
	}
	
	/**
	 * Calls stop before startSearch so each call begins a new search. It returns devices as it
	 * stands when startSearch returns; results arrive later through mSearchListener, and
	 * onResultList rewrites devices.
	 */
	public String getDeviceList() {
		devices = "";
		if(isConnectedToWifi()) {
			mServerSearcher.stop();
			mServerSearcher.startSearch(mCastContext ,mSearchListener);
		} else {
			alert("Please enable and connect WiFi!");
		}

		return devices;
	}

	/**
	 * Both the name and the MAC must match. Returns null when the list is empty.
	 */
	public CastDevice getDevice(String friendly_name, String macAddr) {
		if (deviceslist == null || deviceslist.size() <= 0)
			return null;

		for (CastDevice item : deviceslist) {
			if (item.getFriendlyName().equals(friendly_name)
					&& item.getMacAddr().equals(macAddr)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * search device listener
	 */
	public  ArrayList<CastDevice> deviceslist = new ArrayList <CastDevice> ();
	/**
	 * Built when the field is initialised, so it posts to the looper of the thread that creates
	 * the Application.
	 */
	private Handler mHandler = new Handler();
	ServerSearcher mServerSearcher = null;
	private CastContext mCastContext = null;
	public ServerSearcher.IOnSearchResultListener mSearchListener = new ServerSearcher.IOnSearchResultListener() {
		@Override
		public void onStart() {
			Log.d(TAG, "test: mSearchListener: onStart");
			isSearching = true;
		}

		@Override
		public void onFinish() {
			Log.d(TAG, "test: mSearchListener: onFinish");
		}

		@Override
		public void onResult(final CastDevice device) {
			Log.d(TAG, "test: mSearchListener: onResult");
			// The add is posted to mHandler, so containDevice and the list change run on that
			// handler's thread.
			mHandler.post(new Runnable() {
				public void run() {
					if (!containDevice(device)) {
						Log.d("ssdp-found", "add device:" + device.getFriendlyName());
						deviceslist.add(device);
					}
				}
			});
		}

		@Override
		public void onResultList(ArrayList<CastDevice> list) {
			Log.d(TAG, "test: mSearchListener: onResultList");
			// Replaces the whole list, including entries added by onResult. A null list is kept as
			// an empty one, since results that onResult posted still run containDevice on it.
			deviceslist = list != null ? list : new ArrayList<CastDevice>();
			StringBuilder buf = new StringBuilder();
			if (deviceslist != null && deviceslist.size() > 0) {
				// Makes the first result the current device before any connectDevice call.
				mDevice = deviceslist.get(0);
				
				Log.d(TAG, "test: onResultList: deviceslist -- " + deviceslist.toString());

				Iterator<CastDevice> it = list.iterator();
				while (it.hasNext()) {
					CastDevice item = it.next();
					// Each device becomes one element with its friendly name as text, and values
					// go in unescaped. Two devices give two adjacent <device> elements with no
					// wrapper.
					buf.append("<device");
					buf.append(" id=\""			+ item.getDeviceId() + "\"");
					buf.append(" isAp=\"" 		+ item.isAp() + "\"");
					buf.append(" macAddr=\"" 	+ item.getMacAddr() + "\"");
					buf.append(" ipAddress=\""	+ item.getIpAddress().toString() + "\"");
					buf.append(" language=\""	+ item.getLanguage() + "\"");
					buf.append(" port=\""		+ item.getPort() + "\"");
					buf.append(" networkId=\""	+ item.getNetworkId() + "\"");
					buf.append(" networkSsid=\""+ item.getNetworkSsid() + "\"");
					buf.append(" timezone=\""	+ item.getTimezone() + "\"");
					buf.append(" manufacturer=\""+ item.getManufacturer() + "\"");
					buf.append(" modelName=\""	+ item.getModelName() + "\"");
					buf.append(" applicationUrl=\"" + item.getApplicationUrl() + "\"");
					buf.append(" keyCode=\""	+ item.getKeyCode() + "\"");
					buf.append(">");
					buf.append(item.getFriendlyName());
					buf.append("</device>");
				}
				devices = buf.toString();
				
				Log.d(TAG, "test: onResultList: devices -- " + devices);
			}
			isSearching = false;
		}

	};

	/**
	 * Matches by MAC only. A stored AP entry is removed when a non-AP device with the same MAC
	 * arrives, and false lets onResult add the new one. Two non-AP entries keep the stored one but
	 * take the new name. A new AP device is ignored. Returning on the first match means the
	 * iterator is never advanced after remove.
	 */
	private boolean containDevice(CastDevice device) {
		Iterator<CastDevice> it = deviceslist.iterator();
		String friendly_name = device.getFriendlyName();
		String macAddr = device.getMacAddr();
		while (it.hasNext()) {
			CastDevice item = it.next();
			if (item.getMacAddr().equals(macAddr)) {
				if (item.isAp() && !device.isAp()) {
					deviceslist.remove(item);
					return false;
				} else if (!item.isAp() && !device.isAp()) {//two non-AP devices: only update name
					item.setFriendlyName(friendly_name);
					return true;
				} else
					return true;
			}
		}
		return false;
	}

	public void alert(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Counts as connected only when WiFi is on and the connection reports a non-zero IP address.
	 */
	public boolean isConnectedToWifi() {
		return (mWifiManager.isWifiEnabled()
				&& (mWifiManager.getConnectionInfo() != null) && (mWifiManager
				.getConnectionInfo().getIpAddress() != 0));
	}
	
	// 2.启动会话
	public boolean connectDevice(CastDevice device) {
		// The device is stored before branching. An AP device opens an external setup activity by
		// explicit component, and any failure to start it shows an alert. Otherwise a session
		// starts only when none exists. The result is true in every case.
		setDevice(device);
		if (mDevice.isAp()) {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.symetra.netcast",
						"com.symetra.netcast.activity.InitActivity"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				alert("Please install WifiSetting to setup Netcast!");
			}

		} else {
			if(mSession == null) {
				startSession(APP_NAME);
			}
		}
		return true;
	}
	
	private void startSession(String appName) {
		if (appName != null) {
			mSession = new ApplicationSession(mCastContext, mDevice);
			// The listener is set before startSession so start callbacks reach mSessionListener.
			mSession.setLisetner(mSessionListener);
			try {
				mSession.startSession(appName, new MimeData("Do what you want", "text/plain"));
			} catch (IllegalStateException e) {
				Log.d(TAG, "Can not start session\nSession already created.");
			}catch (IllegalArgumentException e){
				Log.d(TAG,"no way");
			}
		}
	}

	ApplicationSession.Listener mSessionListener = new ApplicationSession.Listener() {

		@Override
		public void onSessionStarted(ApplicationMetadata appMetadata) {
			Log.d(TAG, "test: onSessionStarted ");
			setSession(mSession);
			setDevice(mDevice);
			setAppname(APP_NAME);
			// Attaching the stream here lets play, seekTime and setVolume pass their hasAttached
			// checks.
			mSession.getChannel().attachMessageStream(mRampStream);

			isSessionEstablished = true;

			// Turning polling off and then on sets queryFlag and starts the thread on first use.
			if (mRampStream.hasAttached() && mSession.hasStarted()) {
				stopGetInfo();
				startGetInfo();
			}
		}

		@Override
		public void onSessionStartFailed(SessionError error) {
			Log.d(TAG, "test: onSessionStartFailed ");
			resetAll();
		}

		@Override
		public void onSessionEnded(SessionError error) {
			Log.d(TAG, "test: onSessionEnded ");
			resetAll();
			// Going back to idle makes the next play() send loadMedia.
			state = RampConstants.PLAYER_STATUS_IDLE;
		}

		@Override
		public void onAppDownloading(int percent) {
			Log.d(TAG, "test: app " + APP_NAME
					+ " is not available, downloading start...");
		}

		private void resetAll() {
			mSession = null;
			setSession(null);
			setAppname(null);
			setDevice(null);
			isSessionEstablished = false;
		}
	};

	// Auxiliary variables
	Handler handler = new Handler();
	private ApplicationSession mSession = null;
	public ApplicationSession getSession() {
		return mSession;
	}
	public void setSession(ApplicationSession session) {
		this.mSession = session;
	}
	
	private CastDevice mDevice;
	public CastDevice getDevice() {
		return mDevice;
	}
	public void setDevice(CastDevice device) {
		this.mDevice = device;
	}

	private String appname;
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
	
	private String mContent_id;
	private String mContent_name;
	/**
	 * Volatile because the polling thread reads it while the main thread writes it.
	 */
	public volatile boolean queryFlag = false;

	private int mVolume = 1;
	private boolean isSessionEstablished = false;
	/**
	 * Starts idle so the first play() calls loadMedia.
	 */
	private int state = RampConstants.PLAYER_STATUS_IDLE;
	private int current_time;
	private int duration;
	private Thread mThread = null;
	private QueryRunnable mRunnable = null;

	/**
	 * Loops forever once started. Each second, when queryFlag is set and the session and stream
	 * are ready, it asks for player state; the reply comes back through updateMediaStatus.
	 */
	public class QueryRunnable implements Runnable {
		public void run() {
			while (true) {
				sleep(1000);
				if (queryFlag && mSession != null
						&& mSession.hasStarted() && mRampStream != null
						&& mRampStream.hasAttached()) {
					mRampStream.getPlayerState();
				}
			}
		}
	}

	public void startGetInfo() {
		queryFlag = true;
		// At most one polling thread is created for the application's lifetime; later calls only
		// set the flag.
		if (mThread == null) {
			mRunnable = new QueryRunnable();
			mThread = new Thread(mRunnable);
			mThread.start();
		}
	}

	/**
	 * Only clears the flag; the thread keeps sleeping and resumes querying once startGetInfo sets
	 * it again.
	 */
	public void stopGetInfo() {
		if (mThread != null) {
			queryFlag = false;
		}
	}

	/**
	 * An interrupt is logged and swallowed, so the polling loop continues.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Log.e(TAG, "test:", e);
		}
	}

	// 1.播放文件
	public void playFile(String name, String id) {
		// With a session that has not started yet, nothing happens and no alert is shown.
		if (mSession == null) {
			alert("Please connect a device!");
		} else if (mSession.hasStarted()) {
			if (mSession.hasChannel()) {
				mSession.getChannel().attachMessageStream(mRampStream);
			}
			
			// Kept for play's loadMedia and for updateStatus, which drops status for any other
			// content id.
			mContent_id = id;
			mContent_name = name;
			play();
		}
	}

	private String mTitle = null;
	private boolean isStateChanged = false;

	/**
	 * Each call sends one command chosen by the last reported state: idle and stop reload the
	 * media and restart polling, paused resumes playing, playing pauses, any other value is ignored.
	 */
	public void play() {
		// state holds the last value reported by MediaStatus.getState()
		switch (state) {
		case RampConstants.PLAYER_STATUS_IDLE:
			mRampStream.loadMedia(mContent_id, mContent_name);
			stopGetInfo();
			startGetInfo();
			break;
		case RampConstants.PLAYER_STATUS_PAUSE:
			mRampStream.play();
			break;
		case RampConstants.PLAYER_STATUS_PLAYING:
			mRampStream.pause();
			break;
		case RampConstants.PLAYER_STATUS_STOP:
			mRampStream.loadMedia(mContent_id, mContent_name);
			stopGetInfo();
			startGetInfo();
			break;
		default:
			break;
		}
	}

	// 3.进度
	public void seekTime(int msec) {
		if (!mRampStream.hasAttached() || mSession == null
				|| !mSession.hasStarted())
			return;
		// The position in milliseconds is passed to selectMediaTracks.
		mRampStream.selectMediaTracks(msec);
	}

	// 4.音量
	public void setVolume(int step) {
		if (!mRampStream.hasAttached() || mSession == null
				|| !mSession.hasStarted())
			return;
		// The sign of step picks the direction, tested against the last reported mVolume. With
		// mVolume 100, step +5 sends nothing, while step -5 is sent. A step of 0 sends nothing.
		if (step < 0) {
			if (mVolume > 0)
				mRampStream.setVolume(step);
		} else if (step > 0) {
			if (mVolume < 100)
				mRampStream.setVolume(step);
		}
	}

	Intent intent = new Intent();
	StringBuilder statusBuf = new StringBuilder();
	
	private void updateStatus(MediaStatus status) {
		Log.d(TAG, "test: updateStatus");
		if (status == null) {
			Log.w(TAG, "MediaStatus is null");
			return;
		}
		// An empty content id pauses polling and leaves state unchanged.
		if (status.getContentId().length() == 0) {
			stopGetInfo();
			return;
		}
		if (mContent_id == null || !mContent_id.equals(
				status.getContentId())) {
			Log.w(TAG, "MediaStatus is not match the current url");
			return;
		}
		
		// Compared before overwriting so refreshPlayState can tell a transition from a repeat.
		isStateChanged = !(state == status.getState());
		state = status.getState();
		Log.d(TAG, "state received:" + state + " isStateChanged:"+isStateChanged);
		current_time = status.getCurrentTime();
		duration = status.getDuration();
		mVolume = status.getVolume();
		mTitle = status.getTitle();
		refreshPlayState();
		
	    // statusBuf and intent are reused for every status, so the buffer is cleared and the
	    // STATUS extra overwritten each time.
	    statusBuf.delete(0, statusBuf.length());
	    statusBuf.append("<content_id>"		+ status.getContentId() + "</content_id>");
	    statusBuf.append("<current_time>"	+ status.getCurrentTime() + "</current_time>");
	    statusBuf.append("<duration>"		+ status.getDuration() + "</duration>");
	    statusBuf.append("<event_sequence>"	+ status.getEventSequence() + "</event_sequence>");
	    statusBuf.append("<muted>"			+ status.isMuted() + "</muted>");
	    statusBuf.append("<state>"			+ status.getState() + "</state>");
	    statusBuf.append("<time_progress>"	+ status.isTimeProgress() + "</time_progress>");
	    statusBuf.append("<title>"			+ status.getTitle() + "</title>");
	    statusBuf.append("<volume>"			+ status.getVolume() + "</volume>");
	    intent.setAction(FireflycastApi.ACTION_PLAYER_STATUS);
	    intent.putExtra("STATUS", statusBuf.toString());
	    FireflycastApi._onCallback(intent);
	}

	/**
	 * A change into stop is stored as idle. The next status then compares idle with the reported
	 * stop, so state stays idle.
	 */
	private void refreshPlayState() {
		if (isStateChanged) {
			switch (state) {
			case RampConstants.PLAYER_STATUS_STOP:
				state = RampConstants.PLAYER_STATUS_IDLE;
				break;
			default:
				break;
			}
		}
	}
	
	public void disconnect() {
		if (mSession != null) {
			if (mSession.hasChannel()) {
				mSession.getChannel().detachMessageStream(mRampStream);
			}
			if (mSession.hasStarted()) {
				mSession.endSession(false);
			}
		}
	}

	MediaProtocolMessageStream mRampStream = new MediaProtocolMessageStream(
			PROTO_TYPE) {
		@Override
		public void updateMediaStatus(final MediaStatus status) {
			// Posts to the main-thread handler so updateStatus and the fields it writes run on one
			// thread.
			handler.post(new Runnable() {
				public void run() {
					updateStatus(status);
				}
			});
		}
	};

	private void resetAll() {
		mSession = null;
		setSession(null);
		setAppname(null);
		setDevice(null);
		isSessionEstablished = false;
	}

	/**
	 * Used when WiFi is disabling. isSessionEstablished keeps its value and the stream stays
	 * attached.
	 */
	private void clearData() {
		setSession(null);
		setDevice(null);
		setAppname(null);
	}

	/**
	 * detect wifi state change
	 */
	private class WifiStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// RSSI changes are received but fall through both branches with no action.
			if (intent.getAction().equals(
					WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						-1)) {
				case WifiManager.WIFI_STATE_DISABLING:
					clearData();
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					Toast.makeText(getApplicationContext(),
							R.string.wifi_enable_toast_note, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			} else if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Log.d(TAG, "network state changed!");
			}
		}
	}
}
