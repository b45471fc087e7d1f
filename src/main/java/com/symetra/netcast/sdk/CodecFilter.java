/*
 * Turns raw bytes into messages and back inside a filter chain. Incoming byte buffers are appended
 * to one buffer per session, kept as a session attribute. Subclasses then decode as many complete
 * messages as possible and pass each to the next filter. Outgoing messages are encoded and handed
 * to the previous filter, and the buffer attribute is dropped when the session closes.
 */
package com.symetra.netcast.sdk;

abstract class CodecFilter extends IoFilter {
	private static final String BufferAttributeKey = "CodecFilter.buffer";

	public static class DecodeResult {
		public Object result = null;
	}

	public abstract boolean decode(IoBuffer buf, IoSession session,
			DecodeResult outResult);

	public abstract IoBuffer encode(Object message, IoSession session);

	@Override
	public void exceptionReceived(Exception e, IoSession session) {
		getNextFilter().exceptionReceived(e, session);
	}

	@Override
	public void messageReceived(Object message, IoSession session) {
		IoBuffer buf = null;
		// The buffer is created on the first bytes of a session and reused afterwards, so a
		// message split across reads can be decoded once it is complete.
		if (!session.hasAttribute(BufferAttributeKey)) {
			buf = new IoBuffer();
			session.addAttribute(BufferAttributeKey, buf);
		}
		buf = (IoBuffer) session.getAttribute(BufferAttributeKey);
		IoBuffer message_buf = (IoBuffer) message;

		// append the received bytes to the session buffer
		buf.setPosition(buf.getDataSize());
		buf.put(message_buf.getRawBuffer(), message_buf.getDataSize());
		buf.setPosition(0);

		boolean can_decode = true;
		DecodeResult result = new DecodeResult();
		// Decoding stops when decode returns false, such as on an incomplete message, or when the
		// buffer is empty.
		while (can_decode && buf.getDataSize() > 0) {
			can_decode = decode(buf, session, result);

			if (can_decode)
				buf.Clean();

			if (result.result != null) {
				getNextFilter().messageReceived(result.result, session);
			}

		}

	}

	@Override
	public void filterWrite(Object message, IoSession session) {
		IoBuffer buf = encode(message, session);
		// A null encoding sends nothing down the chain.
		if (buf != null)
			getPrevFilter().filterWrite(buf, session);

	}

	@Override
	public void sessionClosed(IoSession session) {
		// Drops the session's buffer before passing the close along, so leftover bytes never reach
		// a later session.
		session.removeAttribute(BufferAttributeKey);
		getNextFilter().sessionClosed(session);
	}

}
