/*
 * Drives one remote application session through four states: stopped, starting, started and
 * stopping. startSession and endSession change state under the object's monitor, arm a timeout and
 * post the connect or send work to a dedicated HandlerThread. Replies arrive in mSessionIoHandler
 * as ".meta" JSON commands, where a leading "~" marks a response; messages in other namespaces are
 * posted to the ApplicationChannel on that same thread. State is read and written while holding
 * getSyncRoot(), and Listener callbacks are posted to the main looper. Every session end, and
 * every failed start, resets to stopped and disposes the connector.
 */
package com.symetra.netcast.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代表一个播放会话
 * 播放该会话，必须实现Listener接口，并处理在播放的四个环节的响应
 * */
public class ApplicationSession {
	static final private String TAG = "ApplicationSession";

	/**
	 * Transitions: STOPPED to STARTING in startSession, STARTING to STARTED on an OK
	 * create-session reply, STARTED or STARTING to STOPPING in endSession, and any state back to
	 * STOPPED through resetLocked.
	 */
	private static final int STATE_STOPPED = 0;
	private static final int STATE_STARTING = 1;
	private static final int STATE_STARTED = 2;
	private static final int STATE_STOPPING = 3;

	/**
	 * Milliseconds, as the start timeout's "20s passed" log line shows.
	 */
	private static final int TIMEOUT_START_SESSION = 20000, TIMEOUT_END_SESSION = 10000;

	private int mState = STATE_STOPPED;
	/**
	 * Also serves as the failure flag that StartSessionRunnable checks after connecting.
	 */
	private SessionError mLastError = null;
	private Listener mListener = null;
	private ApplicationMetadata mAppMetadata = null;
	private CastDevice mDevice = null;
	private CastContext mContext = null;
	private NetworkUtils.Timeouter mStartSessionTimeouter = new NetworkUtils.Timeouter(),
			mEndSessionTimeouter = new NetworkUtils.Timeouter();

	/**
	 * Posts Listener callbacks to the main looper, whatever thread raised the event.
	 */
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	private ApplicationChannel mChannel = null;
	private class NetworkHandler extends Handler {
		public NetworkHandler(Looper looper) {
			super(looper);
		}
	}

	/**
	 * Created on the network thread by StartSessionRunnable; disposed and set to null by
	 * resetLocked.
	 */
	NetConnector mConnector = null;
	IoHandler mSessionIoHandler = new IoHandler() {
		@Override
		public void messageReceived(Object message, IoSession session) {
			if (!(message instanceof NetcastMessage))
				return;
			final NetcastMessage nm = (NetcastMessage) message;

			// ".meta" bodies carry a "cmd" field: for example "~create-session" is a reply to our
			// request, while "end-session" without the tilde is a request from the device.
			if (".meta".equals(nm.getNamespace())) {
				try {
					JSONObject jobj = new JSONObject(nm.getMessage());
					// A missing "cmd" throws JSONException, which is caught below and only logged.
					String command = jobj.get("cmd").toString();
					synchronized (getSyncRoot()) {
						if (isResponseCmd(command)) {
							handleResponseMessageLocked(getResponsedCmd(command), jobj, session);
						} else {
							handleRequestMessageLocked(command, jobj, session);
						}
					}
				} catch (JSONException e) {
					EMCLog.e(TAG, nm.getMessage() + " is not a JSON expression");
				}
			} else {
				synchronized (getSyncRoot()) {
					if (hasChannel()) {
						// Delivery to the channel runs on the session's HandlerThread, outside
						// this callback and its lock.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mChannel.onMessageReceived(nm);
							}
						});
					} else {
						EMCLog.e(TAG, "No Way! message comes when channel is not created");
					}
				}
			}
		}

		@Override
		public void exceptionReceived(Exception e, IoSession session) {
			// Any exception ends the session with SessionError(4, 6).
			synchronized (getSyncRoot()) {
				if (e instanceof IOException) {
					mLastError = new SessionError(4, 6);
					notifySessionEndedLocked(mLastError);
				} else {
					mLastError = new SessionError(4, 6);
					notifySessionEndedLocked(mLastError);
				}
			}
		}

		@Override
		public void sessionClosed(IoSession session) {
			// A closed connection ends the session with no error; the listener hears of it only if
			// the connector still reports being connected.
			synchronized (getSyncRoot()) {
				notifySessionEndedLocked(null);
			}
		}
	};

	private NetworkHandler mHandler = null;
	private HandlerThread mHandlerThread = null;

	static private final String STATUS_OK = "OK",
			STATUS_TIMEOUT = "time-out";

	/**
	 * The dedicated HandlerThread's looper backs mHandler, so connect, create and end requests run
	 * one after another, off the main thread.
	 */
	public ApplicationSession(CastContext context, CastDevice device) {
		mContext = context;
		mDevice = device;

		mHandlerThread = new HandlerThread("SessionNetWork");
		mHandlerThread.start();
		mHandler = new NetworkHandler(mHandlerThread.getLooper());
	}

	public ApplicationMetadata getApplicationMetadata() {
		return mAppMetadata;
	}

	public boolean hasChannel() {
		return mChannel != null;
	}

	public ApplicationChannel getChannel() {
		return mChannel;
	}

	NetConnector getConnector() {
		return mConnector;
	}

	/**
	 * Every method named ...Locked expects its caller to hold this monitor.
	 */
	Object getSyncRoot() {
		return this;
	}

	/**
	 * A "downloading-app" request cancels the start timeout, so a start that reports download
	 * progress is no longer failed after 20 s; it then passes the percent to the listener.
	 */
	void handleRequestMessageLocked(String requestedCmd, JSONObject args, IoSession from) throws JSONException {
		if ("end-session".equals(requestedCmd)) {
			String status = args.get("status").toString();
			handleSessionEndedLocked(status, false);
		} else if ("downloading-app".equals(requestedCmd)) {
			int percent = args.getInt("download-percent");
			mStartSessionTimeouter.cancel();
			notifyAppDownloading(percent);
		}
	}

	/**
	 * Acts only in STARTING. Example: status "refused" becomes SessionError(2, 11), which resets
	 * to STOPPED and posts onSessionStartFailed.
	 */
	void handleSessionStartedLocked(String status, ApplicationMetadata metadata) {
		switch (getStateLocked()) {
		case STATE_STOPPED :
		case STATE_STARTED :
		case STATE_STOPPING :
			EMCLog.e(TAG, "WARNING! Session started notification must comes in STARTING state");
			break;
		case STATE_STARTING :
			// Cancelled first so the timeout cannot deliver a second result after this one.
			mStartSessionTimeouter.cancel();

			if (STATUS_OK.equals(status)) {
				// An OK reply without "app-meta" still fails the start, with (2, 9).
				if (metadata == null) {
					EMCLog.e(TAG, "ERROR! No application metadata provided.");
					mLastError = new SessionError(2, 9);
					notifySessionStartFailedLocked(mLastError);
					return;
				}

				//成功启动了应用
				mAppMetadata = metadata;
				// A channel exists only after a successful start; resetLocked does not clear it.
				mChannel = new ApplicationChannel(this);
				notifySessionStartedLocked(mAppMetadata);
			} else {
				if ("app_not_exist".equals(status)) {
					mLastError = new SessionError(2, 8);
				} else if ("try-later".equals(status)) {
					mLastError = new SessionError(2, 10);
				} else if ("refused".equals(status)) {
					mLastError = new SessionError(2, 11);
				} else if ("time-out".equals(status)) {
					mLastError = new SessionError(2, 1);
				} else if ("app_check_fail".equals(status)) {
					mLastError = new SessionError(2, 12);
				} else if ("app_download_fail".equals(status)) {
					mLastError = new SessionError(2, 13);
				} else if ("app_install_fail".equals(status)) {
					mLastError = new SessionError(2, 15);
				} else if ("app_launch_fail".equals(status)) {
					mLastError = new SessionError(2, 14);
				} else {
					// Any status not matched above, including an unknown string, gives (2, 2).
					mLastError = new SessionError(2, 2);
				}
				notifySessionStartFailedLocked(mLastError);
			}

			break;
		default :
			break;
		}
	}

	/**
	 * Ignored in STOPPED. Otherwise an OK status ends without an error, and any other status ends
	 * with (5, 2) or (5, 4).
	 */
	void handleSessionEndedLocked(String status, boolean hasRequested) {
		switch (getStateLocked()) {
		case STATE_STOPPED :
			EMCLog.e(TAG, "WARNING! Session end notification must comes in STOPPING or STARTTED or STARTTING state");
			break;
		case STATE_STARTING : //贯穿到下面的分支
			mStartSessionTimeouter.cancel();
		case STATE_STARTED :
		case STATE_STOPPING :
			mEndSessionTimeouter.cancel();

			if (STATUS_OK.equals(status)) {
				notifySessionEndedLocked(null);
			} else {
				// hasRequested is true for our own end-session reply or its timeout. A non-OK
				// result there gives (5, 2).
				if (hasRequested) {
					mLastError = new SessionError(5, 2);
					notifySessionEndedLocked(mLastError);
				} else {
					mLastError = new SessionError(5, 4);
					notifySessionEndedLocked(mLastError);
				}
			}
			break;
		default :
			break;
		}
	}

	/**
	 * A reply without "status" throws JSONException before any command is handled.
	 */
	void handleResponseMessageLocked(String responsedCmd, JSONObject args, IoSession from) throws JSONException {
		String status = args.get("status").toString();

		if ("create-session".equals(responsedCmd)) {
			ApplicationMetadata metadata = null;
			if (args.has("app-meta")) {
				JSONObject jMetadata = args.getJSONObject("app-meta");
				metadata = ApplicationMetadata.fromJSON(jMetadata);
			}
			handleSessionStartedLocked(status, metadata);
		} else if ("end-session".equals(responsedCmd)) {
			handleSessionEndedLocked(status, true);
		} else {
			EMCLog.e(TAG, "unkown command: " + responsedCmd);
		}
	}

	/**
	 * Changes no state; only the listener is told.
	 */
	private void notifyAppDownloading(final int percent) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onAppDownloading(percent);
				}
			}
		});
	}

	/**
	 * The state becomes STARTED before the callback is posted, so hasStarted() is already true
	 * when onSessionStarted runs.
	 */
	private void notifySessionStartedLocked(final ApplicationMetadata app) {
		setStateLocked(STATE_STARTED);

		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onSessionStarted(app);
				}
			}
		});
	}

	/**
	 * Example: "~create-session" is a response, and getResponsedCmd strips the tilde to give
	 * "create-session".
	 */
	static boolean isResponseCmd(String cmd) {
		return cmd.startsWith("~");
	}

	static String getResponsedCmd(String cmd) {
		return cmd.substring("~".length());
	}

	/**
	 * Resets only for a non-null error, which closes the connector and returns to STOPPED before
	 * the listener is told.
	 */
	private void notifySessionStartFailedLocked(final SessionError error) {
		if (error != null)
			resetLocked();

		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onSessionStartFailed(error);
				}
			}
		});
	}

	private void notifySessionEndedLocked(final SessionError error) {
		// Read before resetLocked, which disposes the connector and sets it to null; if there was
		// no connector or it was not connected, onSessionEnded is not posted.
		boolean connected = (mConnector != null) && mConnector.isConnected();

		// Every end, (5, 2) included (a requested end that did not report OK), returns to
		// STOPPED and closes the connector, so the session can be started again.
		resetLocked();
		if (connected) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onSessionEnded(error);
					}
				}
			});
		}
	}

	/**
	 * 该接口会在播放时回调
	 * */
	public interface Listener {
		public void onSessionStarted(ApplicationMetadata app);
		public void onSessionStartFailed(SessionError error);
		public void onAppDownloading(int percent);
		public void onSessionEnded(SessionError error);
	}

	/**
	 * Callbacks that were already posted read mListener when they run, not when they were posted.
	 */
	public void setLisetner(Listener l) {
		mListener = l;
	}

	/**
	 * State is read under the monitor, so the result matches the latest completed transition.
	 */
	public boolean hasStarted() {
		synchronized (getSyncRoot()) {
			return getStateLocked() == STATE_STARTED;
		}
	}

	public boolean isStarting() {
		synchronized(getSyncRoot()) {
			return getStateLocked() == STATE_STARTING;
		}
	}

	public boolean hasStopped() {
		synchronized (getSyncRoot()) {
			return getStateLocked() == STATE_STOPPED;
		}
	}

	/**
	 * 建立一个播放会话，使用此方法比较直接，简单等价于
	 * <pre><code>
	 * startSession(null, null);
	 * </code></pre>
	 * */
	public void startSession() throws IOException, IllegalStateException {
		startSession(null);
	}

	public void startSession(String applicationName) throws IOException, IllegalStateException {
		startSession(applicationName, null);
	}

	/**
	 * 参数指定了应用名和应用参数
	 * @param applicationName 要启动的应用
	 * @param applicationArgument 启动应用时的参数
	 * */
	public void startSession(String applicationName, MimeData applicationArgument) throws IllegalStateException {
		NetcastUtils.ensureInMainThread();

		synchronized (getSyncRoot()) {
			// Only a stopped session can start; any other state throws.
			if (getStateLocked() != STATE_STOPPED)
				throw new IllegalStateException("Session is not currently stopped");

			// Clears the previous error and connector, so a leftover mLastError cannot make the
			// new connect look failed.
			resetLocked();

			setStateLocked(STATE_STARTING);

			// A pending end timeout from an earlier session would otherwise fire during this
			// start.
			mEndSessionTimeouter.cancel();
			Log.d(TAG, "Timer started----------------");
			// If no reply arrives in time, STATUS_TIMEOUT gives (2, 1), provided the state is
			// still STARTING.
			mStartSessionTimeouter.schduleTimeout(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "20s passed ----------------");
					synchronized (getSyncRoot()) {
						handleSessionStartedLocked(STATUS_TIMEOUT, null);
					}
				}
			}, TIMEOUT_START_SESSION);

			// The connect and create request run on the HandlerThread, not on the calling thread.
			mHandler.post(new StartSessionRunnable(mContext, mDevice, applicationName, applicationArgument));
		}
	}

	private class StartSessionRunnable implements Runnable {
		private CastContext mContext = null;
		private CastDevice mDevice = null;
		private String mAppName = null;
		private MimeData mAppArg = null;

		StartSessionRunnable(CastContext context, CastDevice device,
				String applicationName, MimeData appArg) {
			mContext = context;
			mDevice = device;
			mAppName = applicationName;
			mAppArg = appArg;
		}

		@Override
		public void run() {
			synchronized (getSyncRoot()) {
				mConnector = new NetConnector(mDevice.getIpAddress().getHostAddress(), mDevice.getPort(),
						mSessionIoHandler);
				// The codec filter is added before connect, so it is in the chain from the first
				// message.
				mConnector.getFilterChain().AddFilter(new NetcastProtocol.NetcastCodecFilter());

				try {
					mConnector.connect();
				} catch (UnknownHostException e) {
					mLastError = new SessionError(2, 7);
				} catch (IOException e) {
					mLastError = new SessionError(2, 7);
				}

				// Either connect exception becomes (2, 7); the start fails and no create request
				// is sent.
				if (mLastError != null) {
					notifySessionStartFailedLocked(mLastError);
					return;
				}

				JSONObject jmsg = new JSONObject();
				try {
					jmsg.put("cmd", "create-session");
					// With a null application name, org.json's put removes the key, so
					// startSession() sends no "app-name".
					jmsg.put("app-name", mAppName);
					if (mAppArg != null)
						jmsg.put("mime-data", mAppArg.toJSON());
				} catch (JSONException e) {}
				if (mConnector != null) {
					mConnector.getSession().write(new NetcastMessage(".meta", jmsg.toString()));
				}
			}
		}
	}

	/**
	 * Allowed from STARTED or STARTING. The start timeout is cancelled, and a 10 s end timeout
	 * feeds STATUS_TIMEOUT with hasRequested true, ending with (5, 2).
	 */
	public void endSession(boolean keepApplication) throws IllegalStateException {
		synchronized (getSyncRoot()) {
			if (getStateLocked() != STATE_STARTED && getStateLocked() != STATE_STARTING)
				throw new IllegalStateException("Session is not currently started");

			setStateLocked(STATE_STOPPING);

			mStartSessionTimeouter.cancel();
			mEndSessionTimeouter.schduleTimeout(new Runnable() {
				@Override
				public void run() {
					synchronized (getSyncRoot()) {
						handleSessionEndedLocked(STATUS_TIMEOUT, true);
					}
				}
			}, TIMEOUT_END_SESSION);

			// Posted on the same thread as StartSessionRunnable, so it runs after any pending
			// create request.
			mHandler.post(new EndSessionRunnable(keepApplication));
		}
	}

	private class EndSessionRunnable implements Runnable {
		boolean mKeepApplication = false;

		public EndSessionRunnable(boolean keepApplication) {
			mKeepApplication = keepApplication;
		}

		@Override
		public void run() {
			synchronized (getSyncRoot()) {
				JSONObject jmsg = new JSONObject();

				if (mConnector != null) {
					try {
						jmsg.put("cmd", "end-session");
						// The keepApplication flag is sent under the "keep-session" key.
						jmsg.put("keep-session", mKeepApplication);
					} catch (JSONException e) {
					}
					mConnector.getSession().write(new NetcastMessage(".meta",
							jmsg.toString()));
				}
			}
		}
	}

	/**
	 * Leaves mChannel and both timeouters untouched; callers cancel timeouts themselves.
	 */
	private void resetLocked() {
		setStateLocked(STATE_STOPPED);
		mLastError = null;
		mAppMetadata = null;

		if (mConnector != null) {
			mConnector.Dispose();
			mConnector = null;
		}
	}

	private int getStateLocked() {
		EMCLog.d(TAG, "Session state changed to " + mState);
		return mState;
	}

	private void setStateLocked(int state) {
		this.mState = state;
	}
}
