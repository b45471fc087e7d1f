/*
 * Routes incoming messages to the attached MessageStreams whose namespace matches, parsing each
 * body as a JSON object first, and sends outgoing messages through the owning session's connector.
 * Attaching, detaching and each per-stream delivery step all hold this channel's monitor.
 * sendMessage needs the session's connector and its IoSession to exist already.
 */
package com.symetra.netcast.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationChannel {
	private static final String TAG = "ApplicationChannel";
	// Delivery iterates a snapshot, so streams may attach or detach, even from their own
	// onMessageReceived, while a message is delivered.
	List<MessageStream> mStreams = new CopyOnWriteArrayList<MessageStream>();
	ApplicationSession mSession = null;

	ApplicationChannel(ApplicationSession session) {
		mSession = session;
	}

	/**
	 * Each stream's namespace is compared with the message's, and the body is parsed again for
	 * every matching stream; a body that is not a JSON object returns at once, so no later stream
	 * sees it either.
	 */
	void onMessageReceived(final NetcastMessage msg) {
		for (final MessageStream ms : mStreams) {
			synchronized (this) {

				if (ms.getNamespace().equals(msg.getNamespace())) {
					JSONObject jmsg = null;

					try {
						jmsg = new JSONObject(msg.getMessage());
					} catch (JSONException e) {
						EMCLog.e(TAG, "Message ingored. Not a JSON object: "
								+ msg.getMessage());
						return;
					}
					ms.onMessageReceived(jmsg);
				}
			}
		}
	}

	public void attachMessageStream(MessageStream stream) {
		synchronized (this) {
			// The contains check keeps a stream from being attached twice, and attachedToChannel
			// runs before the stream joins the list.
			if (!mStreams.contains(stream)) {
				stream.attachedToChannel(this);
				mStreams.add(stream);
			}
		}
	}

	public void detachMessageStream(MessageStream stream) {
		synchronized (this) {

			if (mStreams.remove(stream)) {
				stream.detachedFromChannel();
			}
		}
	}

	/**
	 * Throws IllegalStateException when the session, its connector or the connector's IoSession is
	 * null, for example before a start has connected or after a reset.
	 */
	void sendMessage(NetcastMessage msg) {
		if (mSession == null || mSession.getConnector() == null
				|| mSession.getConnector().getSession() == null)
			throw new IllegalStateException("Connection not established yet");

		mSession.getConnector().getSession().write(msg);
	}
}
