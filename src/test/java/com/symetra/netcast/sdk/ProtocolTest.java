/*
 * Robolectric tests of the wire layer. The codec filter is driven through an IoFilterChain whose
 * handler records each decoded NetcastMessage as namespace|message, and frames are fed in
 * arbitrary chunks to prove that partial input is kept between reads. Further tests cover the
 * channel's fan-out to streams, IoBuffer's byte order and growth, how the media stream treats
 * reply sequence numbers, and device search against a local UDP socket posing as a TV.
 */
package com.symetra.netcast.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvafen.stubs.Await;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	/**
	 * Decoded messages in arrival order; each codec case clears it before feeding new bytes.
	 */
	private final List<String> decoded = new ArrayList<String>();
	private final NetcastProtocol.NetcastCodecFilter codec = new NetcastProtocol.NetcastCodecFilter();
	private final IoFilterChain chain = new IoFilterChain(new IoHandler() {
		public void messageReceived(Object message, IoSession session) {
			NetcastMessage nm = (NetcastMessage) message;
			decoded.add(nm.getNamespace() + "|" + nm.getMessage());
		}

		public void exceptionReceived(Exception e, IoSession session) {
		}

		public void sessionClosed(IoSession session) {
		}
	});
	/**
	 * The socket is never connected; the tests push bytes into the chain directly and only take
	 * encoded buffers back.
	 */
	private final IoSession session = new IoSession(new Socket(), chain);

	{
		// The instance initializer runs after the field initializers above it, so the chain it
		// adds the codec to already exists.
		chain.AddFilter(codec);
	}

	/**
	 * Copies bytes from index from up to, but not including, index to into a fresh buffer and
	 * feeds it as one read, so a frame can be split at any byte offset.
	 */
	private void read(byte[] bytes, int from, int to) {
		byte[] chunk = java.util.Arrays.copyOfRange(bytes, from, to);
		chain.MessageReceived(new IoBuffer(chunk, chunk.length), session);
	}

	private byte[] encode(String namespace, String message) {
		IoBuffer buf = codec.encode(new NetcastMessage(namespace, message), session);
		// The raw buffer can be longer than its data, so only the first getDataSize bytes are the
		// frame.
		return java.util.Arrays.copyOf(buf.getRawBuffer(), buf.getDataSize());
	}

	@Test
	public void codecDecodesSplitJoinedEscapedAndMultibyteFrames() {
		// The message holds brackets, an escaped backslash and two CJK characters, covering the
		// escaping and multibyte paths at once.
		byte[] frame = encode("ramp", "{\"a\":[1],\"p\":\"c:\\\\x\",\"t\":\"电视\"}");
		// The expected prefix shows the wire escaping. The message is not quoted inside the frame,
		// [ and ] inside it get a backslash, and each backslash is doubled, so the two backslashes
		// in the JSON text become four.
		assertTrue(new String(frame, StandardCharsets.UTF_8).startsWith("[\"ramp\",{\"a\":\\[1\\],\"p\":\"c:\\\\\\\\x\""));
		// Everything before the first CJK character is ASCII, so its char index equals its byte
		// index. The +1 cuts one byte into its three-byte UTF-8 sequence, and the decoder must
		// wait for the rest.
		int inChar = new String(frame, StandardCharsets.UTF_8).indexOf('电') + 1;
		read(frame, 0, inChar);
		read(frame, inChar, frame.length);
		// The message comes back with the wire escapes removed, exactly as it was given to encode.
		assertEquals("[ramp|{\"a\":[1],\"p\":\"c:\\\\x\",\"t\":\"电视\"}]", decoded.toString());

		decoded.clear();
		// Bytes before the first [ are skipped, and two frames in one read both decode. The bare 2
		// shows that a message need not be a JSON object.
		byte[] two = ("noise[\".meta\",{\"cmd\":\"x\"}][\"ramp\",2]").getBytes(StandardCharsets.UTF_8);
		read(two, 0, two.length);
		assertEquals("[.meta|{\"cmd\":\"x\"}, ramp|2]", decoded.toString());

		decoded.clear();
		byte[] escapeAtEnd = encode("ramp", "a]b");
		// The last three bytes of the frame are ]b], so this cut lands just after the escaping
		// backslash, and the decoder must carry a pending escape across reads.
		read(escapeAtEnd, 0, escapeAtEnd.length - 3);
		read(escapeAtEnd, escapeAtEnd.length - 3, escapeAtEnd.length);
		assertEquals("[ramp|a]b]", decoded.toString());

		// Each frame is 7 bytes long, so position 7 makes decode start at the second one.
		IoBuffer second = new IoBuffer("[\"a\",1][\"b\",2]".getBytes(StandardCharsets.UTF_8), 14);
		second.setPosition(7);
		codec.decode(second, session, new CodecFilter.DecodeResult());
		// Decoding must consume up to the end of the data, leaving the position at 14, the data
		// size.
		assertEquals(14, second.getPosition());

		// CRC-16/MODBUS of the byte 0x80, low byte first
		assertArrayEquals(new byte[] { (byte) 0xbe, (byte) 0xe0 }, CodecUtils.getCrc16(new byte[] { 0, (byte) 0x80 }, 1, 1));
	}

	@Test
	public void channelDeliversToEveryStreamWhileOneDetachesItself() {
		// Created with null; this test only delivers messages locally and never sends.
		final ApplicationChannel channel = new ApplicationChannel(null);
		final List<String> got = new ArrayList<String>();
		MessageStream first = new MessageStream(RampConstants.NAMESPACE_RAMP) {
			public void onMessageReceived(JSONObject msg) {
				got.add("first");
				// The stream detaches itself while the channel is still delivering to its streams.
				channel.detachMessageStream(this);
			}
		};
		MessageStream second = new MessageStream(RampConstants.NAMESPACE_RAMP) {
			public void onMessageReceived(JSONObject msg) {
				got.add("second");
			}
		};
		channel.attachMessageStream(first);
		channel.attachMessageStream(second);
		channel.onMessageReceived(new NetcastMessage(RampConstants.NAMESPACE_RAMP, "{}"));
		channel.onMessageReceived(new NetcastMessage(RampConstants.NAMESPACE_RAMP, "{}"));
		// first sees only the first message because it detached during it. second sees both, so a
		// removal during delivery neither skips the next stream nor throws.
		assertEquals("[first, second, second]", got.toString());
	}

	@Test
	public void ioBufferGrowsKeepsBigEndianNumbersAndCleans() {
		// The writes below total 2+2+4+8+1 = 17 bytes.
		IoBuffer buf = new IoBuffer();
		buf.put((short) 258);
		buf.put((short) -2);
		buf.put(-70000);
		buf.put(Long.MIN_VALUE + 5);
		buf.put((byte) -1);
		// Numbers are written big-endian: 258 is 0x0102, giving 1, 2, and the short -2 is 0xFFFE,
		// giving -1, -2.
		assertArrayEquals(new byte[] { 1, 2, -1, -2 }, java.util.Arrays.copyOf(buf.getRawBuffer(), 4));
		buf.put(new byte[2000]);
		// Growth is pinned here: 2017 bytes of data give a 2048-byte array, and 5000 more give
		// exactly 7017, the data size.
		assertEquals(2048, buf.getRawBuffer().length);
		buf.put(new byte[5000]);
		assertEquals(7017, buf.getRawBuffer().length);

		buf.setPosition(0);
		assertEquals(258, buf.readShort());
		assertEquals(-2, buf.readShort());
		assertEquals(-70000, buf.readInt());
		assertEquals(Long.MIN_VALUE + 5, buf.readLong());
		assertEquals(-1, buf.readByte());
		buf.Clean();
		assertEquals(0, buf.getPosition());
		// The data size after Clean is 7000, which is 7017 minus the 17 bytes already read, with
		// the position reset to 0. Clean therefore drops what was read and keeps the rest.
		assertEquals(7000, buf.getDataSize());
	}

	/**
	 * Builds a status reply for cmd_id 5 whose event_sequence and current_time vary; the other
	 * fields are fixed.
	 */
	private static JSONObject status(int seq, int time) {
		try {
			return new JSONObject("{\"cmd_id\":5,\"status\":{\"event_sequence\":" + seq + ",\"content_id\":\"u\","
					+ "\"current_time\":" + time + ",\"duration\":60,\"muted\":false,\"state\":2,"
					+ "\"time_progress\":true,\"title\":\"t\",\"volume\":50}}");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void seekReplyHandledBeforeTheSendReturnsLetsLaterStatusesThrough() throws Exception {
		final List<Integer> times = new CopyOnWriteArrayList<Integer>();
		// sendMessage is overridden to answer at once, so the reply, carrying the request's
		// event_sequence and its value as current_time, is handled before the send returns.
		MediaProtocolMessageStream stream = new MediaProtocolMessageStream(RampConstants.NAMESPACE_RAMP) {
			@Override
			protected void sendMessage(JSONObject msg) {
				onMessageReceived(status(msg.optInt("event_sequence"), msg.optInt("value")));
			}

			@Override
			public void updateMediaStatus(MediaStatus status) {
				times.add(status.getCurrentTime());
			}
		};
		stream.selectMediaTracks(30);
		// A later status carries the next number from bumpSeq and time 31. The test expects it to
		// reach updateMediaStatus rather than be dropped.
		stream.onMessageReceived(status(MediaProtocolMessageStream.bumpSeq(), 31));
		// Polls for up to 2000 ms, since delivery need not happen on this thread.
		assertTrue(Await.until(() -> times.contains(31), 2000));
	}

	@Test
	public void searchReadsDialRepliesAndIgnoresOthers() throws Exception {
		final List<CastDevice> found = new CopyOnWriteArrayList<CastDevice>();
		final boolean[] finished = new boolean[1];
		final boolean[] searchingAtResults = new boolean[1];
		final ServerSearcher searcher = new ServerSearcher();
		// Binds the fake device to loopback port 1900, the usual SSDP port, so the searcher's
		// probe arrives here. The test cannot run if that port is taken.
		DatagramSocket device = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1900));
		try {
			searcher.startSearch(new CastContext(RuntimeEnvironment.getApplication()),
					new ServerSearcher.IOnSearchResultListener() {
						public void onStart() {
						}

						public void onResult(CastDevice result) {
						}

						public void onResultList(ArrayList<CastDevice> result) {
							found.addAll(result);
							// Records isSearching at the moment results are delivered; the check
							// below expects it to be still true then.
							searchingAtResults[0] = searcher.isSearching();
						}

						public void onFinish() {
							finished[0] = true;
						}
					});
			DatagramPacket probe = new DatagramPacket(new byte[64], 64);
			device.receive(probe);
			// The probe payload must be exactly this text.
			assertEquals("search-ssdp", new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8));
			// The first reply lacks the DIAL ST header and must be ignored despite its Host and
			// name. The second is a DIAL service reply announcing port 7777.
			for (String reply : new String[] { "NOTIFY\r\nHost: 127.0.0.1:9999\r\nFriendName: Ghost\r\n",
					"ST: urn:dial-multiscreen-org:service:dial:2\r\nHost: 127.0.0.1:7777\r\n\r\n" }) {
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				device.send(new DatagramPacket(bytes, bytes.length, probe.getSocketAddress()));
			}
			// onFinish must come within 5 seconds, which bounds how long a search lasts.
			assertTrue(Await.until(() -> finished[0], 5000));
			// the search lasts until its results are out, and ends then
			assertTrue(searchingAtResults[0]);
			assertTrue(Await.until(() -> !searcher.isSearching(), 2000));
		} finally {
			device.close();
		}
		// Only the DIAL reply becomes a device, with its host and port taken from the Host header.
		assertEquals(1, found.size());
		CastDevice tv = found.get(0);
		assertEquals(7777, tv.getPort());
		assertEquals("127.0.0.1", tv.getIpAddress().getHostAddress());
		// Fields the reply did not carry come back as empty strings; a null would print as "null"
		// here and fail the match.
		assertEquals("", tv.getFriendlyName() + tv.getMacAddr() + tv.getLanguage() + tv.getTimezone());
	}
}
