/*
 * Stand-in for the TV receiver, a device that is not here. It answers the search probe on UDP
 * port 1900 of the configured address (ServerSearcher.SEARCH_ADDRESS_PROPERTY, 127.0.0.1 unless
 * set) and speaks the netcast protocol on its TCP port: .meta sessions and a ramp player that
 * plays nothing but keeps and reports its state. It prints one line for each command it receives.
 * Alone: mvn -q test -Dtest=ReceiverStandIn -Dname="Living Room" -Dmac=02:1a:11:00:00:01 -Dport=8009
 */
package com.symetra.netcast.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiverStandIn {
	private static final String APP_KEY = "app";

	public final List<String> received = new CopyOnWriteArrayList<String>();
	private String mName;
	private String mMac;
	private NetAcceptor mAcceptor;
	private DatagramSocket mUdp;

	private String mContentId = "";
	private String mTitle = "";
	private int mState = RampConstants.PLAYER_STATUS_IDLE;
	private int mPosition = 0;
	private int mVolume = 50;
	private boolean mMuted = false;

	/** Runs the receiver named by the -Dname, -Dmac and -Dport values until the process ends. */
	@Test
	public void serve() throws Exception {
		ReceiverStandIn receiver = start(System.getProperty("name", "Living Room"),
				System.getProperty("mac", "02:1a:11:00:00:01"),
				Integer.parseInt(System.getProperty("port", "8009")));
		System.out.println("receiver " + receiver.mName + " listening on TCP port " + receiver.getPort());
		receiver.mAcceptor.join();
	}

	public static ReceiverStandIn start(String name, String mac, int port) throws IOException {
		ReceiverStandIn receiver = new ReceiverStandIn();
		receiver.mName = name;
		receiver.mMac = mac;
		receiver.mAcceptor = new NetAcceptor(null, port, receiver.mHandler);
		receiver.mAcceptor.getFilterChain().AddFilter(new NetcastProtocol.NetcastCodecFilter());
		receiver.mAcceptor.startListening();
		String address = System.getProperty(ServerSearcher.SEARCH_ADDRESS_PROPERTY, "127.0.0.1");
		receiver.mUdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 1900));
		new Thread(receiver.mSearchResponder).start();
		return receiver;
	}

	public int getPort() {
		return mAcceptor.mSocket.getLocalPort();
	}

	public void stop() throws IOException {
		mUdp.close();
		mAcceptor.dispose();
	}

	private final Runnable mSearchResponder = new Runnable() {
		public void run() {
			DatagramPacket packet = new DatagramPacket(new byte[256], 256);
			try {
				while (true) {
					mUdp.receive(packet);
					String probe = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
					if (!probe.equals("search-ssdp"))
						continue;
					byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:dial-multiscreen-org:service:dial:2\r\n"
							+ "Host: 127.0.0.1:" + getPort() + "\r\nFriendName: " + mName
							+ "\r\nMacAddress: " + mMac + "\r\nLanguage: en\r\nTimeZone: UTC\r\n\r\n").getBytes("UTF-8");
					mUdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	};

	private final IoHandler mHandler = new IoHandler() {
		@Override
		public void messageReceived(Object message, IoSession session) {
			NetcastMessage nm = (NetcastMessage) message;
			String line = "receiver " + mName + ": " + nm;
			received.add(line);
			System.out.println(line);
			try {
				JSONObject cmd = new JSONObject(nm.getMessage());
				if (NetcastMessage.META_NAMESPACE.equals(nm.getNamespace())) {
					onMeta(cmd, session);
				} else if (RampConstants.NAMESPACE_RAMP.equals(nm.getNamespace())) {
					onRamp(cmd, session);
				}
			} catch (JSONException e) {
				// other text is only printed
			}
		}

		@Override
		public void exceptionReceived(Exception e, IoSession session) {
		}

		@Override
		public void sessionClosed(IoSession session) {
		}
	};

	private void onMeta(JSONObject cmd, IoSession session) throws JSONException {
		String command = cmd.optString(CmdConstants.PROTO_CMD_KEY);
		if (CmdConstants.PROTO_CMD_VALUE_CREATE_SESSION.equals(command)) {
			String app = cmd.optString(CmdConstants.PROTO_APP_NAME_KEY);
			session.addAttribute(APP_KEY, app);
			if (CmdConstants.TEST_APP_WILL_START_TIMEOUT.equals(app))
				return;
			if (CmdConstants.TEST_APP_WILL_DOWNLOAD.equals(app)) {
				for (int percent = 50; percent <= 100; percent += 50) {
					meta(session, new JSONObject().put(CmdConstants.PROTO_CMD_KEY,
							CmdConstants.PROTO_CMD_VALUE_DOWNLODING_APP)
							.put(CmdConstants.PARAM_DOWNLOADING_PERCENT, percent));
				}
			}
			String status = CmdConstants.PROTO_STATUS_VALUE_OK;
			if (CmdConstants.TEST_APP_FAILED_TO_START.equals(app)) {
				status = CmdConstants.PROTO_STATUS_VALUE_APP_LAUNCH_FAIL;
			} else if (CmdConstants.TEST_APP_WILL_DAEMON_STARTSESSION_TIMEOUT.equals(app)) {
				status = CmdConstants.PROTO_STATUS_VALUE_TIMEOUT;
			}
			JSONObject reply = response(command, status);
			if (status.equals(CmdConstants.PROTO_STATUS_VALUE_OK)) {
				reply.put(CmdConstants.PROTO_APP_META_KEY, new JSONObject()
						.put(CmdConstants.PROTO_APP_META_NAME, app)
						.put(CmdConstants.PROTO_APP_META_TITLE, app));
			}
			meta(session, reply);
		} else if (CmdConstants.PROTO_CMD_VALUE_END_SESSION.equals(command)
				&& !CmdConstants.TEST_APP_WILL_ENDSESSION_TIMEOUT.equals(session.getAttribute(APP_KEY))) {
			meta(session, response(command, CmdConstants.PROTO_STATUS_VALUE_OK));
		}
	}

	private static JSONObject response(String command, String status) throws JSONException {
		return new JSONObject().put(CmdConstants.PROTO_CMD_KEY, CmdConstants.PROTO_CMD_RESPONSE_PREFIX + command)
				.put(CmdConstants.PROTO_STATUS_KEY, status);
	}

	private static void meta(IoSession session, JSONObject msg) {
		session.write(new NetcastMessage(NetcastMessage.META_NAMESPACE, msg.toString()));
	}

	private synchronized void onRamp(JSONObject cmd, IoSession session) throws JSONException {
		String type = cmd.optString(RampConstants.RAMP_CMD_KEY_TYPE);
		if (RampConstants.RAMP_CMD_START.equals(type)) {
			mContentId = cmd.getString(RampConstants.RAMP_CMD_KEY_URL);
			mTitle = cmd.optString(RampConstants.RAMP_CMD_KEY_VIDEO_NAME);
			mPosition = 0;
			mState = RampConstants.PLAYER_STATUS_PLAYING;
		} else if (RampConstants.RAMP_CMD_PLAY.equals(type)) {
			mState = RampConstants.PLAYER_STATUS_PLAYING;
		} else if (RampConstants.RAMP_CMD_PAUSE.equals(type)) {
			mState = RampConstants.PLAYER_STATUS_PAUSE;
		} else if (RampConstants.RAMP_CMD_STOP.equals(type)) {
			mState = RampConstants.PLAYER_STATUS_STOP;
		} else if (RampConstants.RAMP_CMD_SEEKTO.equals(type)) {
			mPosition = cmd.getInt(RampConstants.RAMP_CMD_KEY_VALUE);
		} else if (RampConstants.RAMP_CMD_SETVOLUME.equals(type)) {
			mVolume = Math.max(0, Math.min(100, mVolume + cmd.getInt(RampConstants.RAMP_CMD_KEY_VALUE)));
		} else if (RampConstants.RAMP_CMD_MUTE.equals(type)) {
			mMuted = cmd.getBoolean(RampConstants.RAMP_CMD_KEY_VALUE);
		}
		// The duration is always 0, and current_time changes only on a start or a seek. A playing
		// receiver instead advances the time and reports the length of the media.
		JSONObject status = new JSONObject()
				.put(RampConstants.RAMP_CAST_STATUS_EVENT_SEQUENCE, cmd.getInt(RampConstants.RAMP_CMD_KEY_EVENT_SEQ))
				.put(RampConstants.RAMP_CAST_STATUS_CONTENT_ID, mContentId)
				.put(RampConstants.RAMP_CAST_STATUS_CURRENT_TIME, mPosition)
				.put(RampConstants.RAMP_CAST_STATUS_DURATION, 0)
				.put(RampConstants.RAMP_CAST_STATUS_MUTED, mMuted)
				.put(RampConstants.RAMP_CAST_STATUS_STATE, mState)
				.put(RampConstants.RAMP_CAST_STATUS_TIME_PROGRESS, mState == RampConstants.PLAYER_STATUS_PLAYING)
				.put(RampConstants.RAMP_CAST_STATUS_TITLE, mTitle)
				.put(RampConstants.RAMP_CAST_STATUS_VOLUME, mVolume);
		session.write(new NetcastMessage(RampConstants.NAMESPACE_RAMP, new JSONObject()
				.put(RampConstants.RAMP_CMD_KEY_ID, cmd.getInt(RampConstants.RAMP_CMD_KEY_ID))
				.put(RampConstants.RAMP_CMD_KEY_STATUS, status).toString()));
	}
}
