/*
 * Subclasses supply a namespace and handle incoming JSON in onMessageReceived. The channel calls
 * attachedToChannel and detachedFromChannel. sendMessage wraps the JSON text in a NetcastMessage
 * tagged with the namespace and hands it to whichever channel is current.
 */
package com.symetra.netcast.sdk;

import org.json.JSONObject;

/**
 * A JSON message stream of one namespace, carried by the ApplicationChannel it is attached to.
 */
public abstract class MessageStream {
	private final String mNamespace;
	/**
	 * Null while detached; both hasAttached and sendMessage key off it.
	 */
	private ApplicationChannel mChannel = null;

	protected MessageStream(String namespace) {
		mNamespace = namespace;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public abstract void onMessageReceived(JSONObject msg);

	void attachedToChannel(ApplicationChannel channel) {
		mChannel = channel;
	}

	void detachedFromChannel() {
		mChannel = null;
	}

	public boolean hasAttached() {
		return mChannel != null;
	}

	/**
	 * @throws IllegalStateException when the stream is not attached or the connection is down
	 */
	protected void sendMessage(JSONObject msg) {
		// Reading the field once means the null check and the send use the same reference, even if
		// a detach happens in between.
		ApplicationChannel channel = mChannel;
		if (channel == null)
			throw new IllegalStateException("Message stream not attached yet");
		channel.sendMessage(new NetcastMessage(mNamespace, msg.toString()));
	}
}
