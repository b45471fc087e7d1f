/*
 * Robolectric tests of ApplicationSession against a local receiver that listens on a free port. A
 * listener records each callback as a short event string such as "failed 2,14". Tests poll that
 * list with Await.until, since callbacks need not arrive on the test thread. Each test starts a
 * fresh receiver and CastContext and stops the receiver afterwards. The app name passed to
 * startSession selects the receiver's behaviour and so drives the start, download, failure and
 * timeout paths.
 */
package com.symetra.netcast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvafen.stubs.Await;
import org.dorvafen.stubs.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private ReceiverStandIn receiver;
	private CastContext context;
	/**
	 * A thread-safe list, because callbacks add to it while the test thread reads it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private final ApplicationSession.Listener listener = new ApplicationSession.Listener() {
		public void onSessionStarted(ApplicationMetadata app) {
			events.add("started " + app.getName());
		}

		public void onSessionStartFailed(SessionError error) {
			events.add("failed " + error.getCategory() + "," + error.getCode());
		}

		public void onAppDownloading(int percent) {
			events.add("downloading " + percent);
		}

		public void onSessionEnded(SessionError error) {
			// A null error is recorded as a bare "ended " with a trailing space, and tests wait
			// for that exact string.
			events.add("ended " + (error == null ? "" : error.getCategory() + "," + error.getCode()));
		}
	};

	@Before
	public void setUp() throws Exception {
		// The receiver takes whatever port it is given; tests always connect to receiver.getPort()
		// rather than a fixed number.
		receiver = ReceiverStandIn.start("Living Room", "02:1a:11:00:00:01", 0);
		context = new CastContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		receiver.stop();
	}

	static int closedPort() throws Exception {
		// Binds an ephemeral port and closes it at once, giving a port with nothing listening on
		// it.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private ApplicationSession session(int port) throws Exception {
		ApplicationSession session = new ApplicationSession(context,
				new CastDevice((Inet4Address) InetAddress.getByName("127.0.0.1"), port));
		session.setLisetner(listener);
		return session;
	}

	private ApplicationSession start(String app) throws Exception {
		ApplicationSession session = session(receiver.getPort());
		// Every session started here sends the text hello as its argument.
		session.startSession(app, new MimeData("hello", MimeData.TYPE_TEXT));
		return session;
	}

	private boolean happened(String event, long millis) throws InterruptedException {
		return Await.until(() -> events.contains(event), millis);
	}

	@Test
	public void sessionStartsWithArgumentAndEnds() throws Exception {
		ApplicationSession session = start(CmdConstants.TEST_APP_NORMAL);
		assertTrue(events.toString(), happened("started normal", 5000));
		assertTrue(session.hasStarted() && session.hasChannel());
		// The five bytes of hello, 68 65 6C 6C 6F in hex, show that the MimeData argument
		// travelled in the start request.
		assertTrue(receiver.received.get(0).contains("\"data\":\"68656C6C6F\""));

		// Ending with false is expected to report a null error, recorded as a bare "ended ".
		session.endSession(false);
		assertTrue(events.toString(), happened("ended ", 5000));
		assertTrue(session.hasStopped());
	}

	@Test
	public void downloadProgressComesBeforeStart() throws Exception {
		start(CmdConstants.TEST_APP_WILL_DOWNLOAD);
		assertTrue(events.toString(), happened("started " + CmdConstants.TEST_APP_WILL_DOWNLOAD, 5000));
		// The order is exact: both download updates, at 50 and 100 percent, reach the listener
		// before the start callback, and nothing else is reported.
		assertEquals("[downloading 50, downloading 100, started will-download]", events.toString());
	}

	@Test
	public void receiverFailuresReachStartFailed() throws Exception {
		ApplicationSession session = start(CmdConstants.TEST_APP_FAILED_TO_START);
		// A receiver that fails to start the app yields category 2, code 14, after which the
		// session counts as stopped.
		assertTrue(events.toString(), happened("failed 2,14", 5000));
		assertTrue(session.hasStopped());
		start(CmdConstants.TEST_APP_WILL_DAEMON_STARTSESSION_TIMEOUT);
		// A second session whose start runs into a timeout on the receiver side fails with 2,1.
		assertTrue(events.toString(), happened("failed 2,1", 5000));
	}

	@Test
	public void eachStartStatusGivesItsError() throws Exception {
		// Each status string a start reply may carry, paired with the category and code the
		// session must report. An unknown status maps to 2,2, and even OK with no metadata fails
		// with 2,9.
		String[][] statuses = { { "app_not_exist", "2,8" }, { "try-later", "2,10" }, { "refused", "2,11" },
				{ "time-out", "2,1" }, { "app_check_fail", "2,12" }, { "app_download_fail", "2,13" },
				{ "app_install_fail", "2,15" }, { "app_launch_fail", "2,14" }, { "no-such-status", "2,2" },
				{ "OK", "2,9" } };
		for (String[] status : statuses) {
			events.clear();
			int before = receiver.received.size();
			// Uses the app whose start is never answered, so the session is still waiting when the
			// status is injected by hand.
			ApplicationSession session = start(CmdConstants.TEST_APP_WILL_START_TIMEOUT);
			// Waiting until the receiver has logged the request makes sure the start is in flight
			// before the status is injected.
			assertTrue(Await.until(() -> receiver.received.size() > before, 5000));
			// The injected status is handled while this thread holds the session's getSyncRoot
			// lock.
			synchronized (session.getSyncRoot()) {
				session.handleSessionStartedLocked(status[0], null);
			}
			assertTrue(status[0] + events, happened("failed " + status[1], 5000));
		}
	}

	@Test
	public void unansweredStartAndEndTimeOut() throws Exception {
		// Started but never answered; its 2,1 failure is expected last, after the other session's
		// end timeout.
		start(CmdConstants.TEST_APP_WILL_START_TIMEOUT);
		ApplicationSession ending = start(CmdConstants.TEST_APP_WILL_ENDSESSION_TIMEOUT);
		assertTrue(events.toString(), happened("started " + CmdConstants.TEST_APP_WILL_ENDSESSION_TIMEOUT, 5000));
		ending.endSession(false);
		// The end request is never answered, so the session gives up with 5,2; the 15 seconds
		// bound that timeout.
		assertTrue(events.toString(), happened("ended 5,2", 15000));
		assertTrue(ending.hasStopped());
		// The first session's start timeout must arrive within a further 25 seconds of waiting.
		assertTrue(events.toString(), happened("failed 2,1", 25000));
	}

	@Test
	public void timeoutWaitingForTheSessionLockLetsItsHolderCancel() throws Exception {
		// Plays the role of a session's lock: the scheduled task needs the lock that the
		// scheduling thread holds while it calls cancel.
		final Object sessionLock = new Object();
		final NetworkUtils.Timeouter timeouter = new NetworkUtils.Timeouter();
		Thread holder = new Thread(() -> {
			synchronized (sessionLock) {
				// A delay of 0 lets the task start at once, so it blocks on sessionLock while the
				// holder still owns it.
				timeouter.schduleTimeout(() -> {
					synchronized (sessionLock) {
					}
				}, 0);
				NetworkUtils.sleep(200);
				// cancel runs while the task is waiting for the lock. The test passes only if
				// cancel returns without waiting for that task; otherwise the two threads
				// deadlock.
				timeouter.cancel();
			}
		});
		// A daemon thread, so a deadlocked holder cannot keep the JVM alive after the assertion
		// fails.
		holder.setDaemon(true);
		holder.start();
		holder.join(5000);
		// Five seconds is far beyond the 200 ms sleep, so a holder still alive means cancel
		// blocked.
		assertFalse(holder.isAlive());
	}

	@Test
	public void refusedConnectionFailsStartAndClosedConnectionEnds() throws Exception {
		// Connecting to a port with nothing listening fails, and the failure is reported as 2,7.
		session(closedPort()).startSession("normal");
		assertTrue(events.toString(), happened("failed 2,7", 5000));

		ApplicationSession session = start(CmdConstants.TEST_APP_NORMAL);
		assertTrue(happened("started normal", 5000));
		// Stopping the receiver drops the connection, which must end the session with a null
		// error.
		receiver.stop();
		assertTrue(events.toString(), happened("ended ", 5000));
		assertTrue(session.hasStopped());
	}

	@Test
	public void startSessionOffTheMainThreadIsRefused() throws Exception {
		final ApplicationSession session = session(receiver.getPort());
		final Exception[] thrown = new Exception[1];
		// Robolectric runs the test on the main Looper's thread, which is why the other tests may
		// call startSession directly. Here a plain thread calls it, and the thread keeps the
		// exception for the test to check.
		Thread thread = new Thread(() -> {
			try {
				session.startSession("normal");
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		thread.start();
		thread.join();
		assertTrue(thrown[0] instanceof IllegalStateException);
		ApplicationSession started = start("normal");
		try {
			// A session that has already started refuses a second startSession.
			started.startSession("normal");
			fail("a second start must be refused");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void mutedReachesReceiverAndStatusComesBack() throws Exception {
		ApplicationSession session = start(CmdConstants.TEST_APP_NORMAL);
		assertTrue(happened("started normal", 5000));
		final List<MediaStatus> statuses = new CopyOnWriteArrayList<MediaStatus>();
		MediaProtocolMessageStream stream = new MediaProtocolMessageStream(RampConstants.NAMESPACE_RAMP) {
			@Override
			public void updateMediaStatus(MediaStatus status) {
				statuses.add(status);
			}
		};
		try {
			// Before attaching, sendMessage has no channel and throws IllegalStateException, which
			// reaches the caller through setMuted.
			stream.setMuted(true);
			fail("a stream that is not attached must refuse");
		} catch (IllegalStateException expected) {
		}
		session.getChannel().attachMessageStream(stream);
		stream.setMuted(true);
		// The receiver answers the mute command with a status whose muted flag is set, and that
		// status reaches updateMediaStatus.
		assertTrue(Await.until(() -> !statuses.isEmpty() && statuses.get(0).isMuted(), 5000));
		// The command travels as a JSON object whose type is MUTE.
		assertTrue(receiver.received.get(receiver.received.size() - 1).contains("\"type\":\"MUTE\""));
	}

	@Test
	public void clientWritesSettingAndRefusalsToast() throws Exception {
		Host host = new Host();
		// The setting command sends a .meta message carrying volume=7 to the given address and
		// port.
		host.exec("setting 127.0.0.1 " + receiver.getPort() + " volume=7");
		assertTrue(Await.until(() -> receiver.received.toString().contains("[\".meta\", volume=7]"), 5000));

		Client client = new Client(RuntimeEnvironment.getApplication());
		// connect reports failure by returning false and raising a toast: "IO Exception" for a
		// refused port, and "unknown host:" plus the name for a host that does not resolve.
		assertTrue(!client.connect("127.0.0.1", closedPort()));
		assertTrue(!client.connect("no-such-host.invalid", 80));
		host.settle(0);
		assertEquals("[IO Exception, unknown host:no-such-host.invalid]", host.toasts.toString());
	}
}
