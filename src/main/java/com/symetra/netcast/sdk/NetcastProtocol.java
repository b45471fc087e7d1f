/*
 * Frames NetcastMessage objects as bracketed text for the session filter chain. encode writes
 * ["namespace",message], with each '[', ']' and '\' in both parts prefixed by a backslash. decode
 * scans the buffered bytes for one such frame, unescapes it, moves the buffer position past it and
 * splits it back into namespace and message.
 */
package com.symetra.netcast.sdk;

import android.util.Log;

class NetcastProtocol  {

	
	public static class NetcastCodecFilter extends CodecFilter{
		
		private static final String TAG = "NetcastCodecFilter";
		
		public static final char ESCAPER = '\\';
		public static final char[] ESCAPED_CHARS = new char[] {'[', ']', '\\'};

		@Override
		public IoBuffer encode(Object msg, IoSession session) {
			if (!(msg instanceof NetcastMessage))
	            throw new IllegalArgumentException(
	            		"Message must be a netcast message");

	        IoBuffer buffer = new IoBuffer();
	        NetcastMessage netmsg = (NetcastMessage) msg;
	        Log.d(TAG, "OUT >>> " + netmsg);
	        buffer.put("[\"" + getEscapedString(netmsg.getNamespace()) + 
	        		"\"," + getEscapedString(netmsg.getMessage()) + "]");
	        return buffer;
		}

		/**
		 * Returns false only when a frame has started but not ended, rewinding to startPos so the
		 * bytes are decoded again once more data arrives; otherwise it returns true, with a null
		 * result when no '[' was seen or extractMessage rejects the frame.
		 */
		@Override
		public boolean decode(IoBuffer buffer, IoSession session, DecodeResult decodeResult) {
			decodeResult.result = null;
			int startPos = buffer.getPosition();
			StringBuilder sb = new StringBuilder();
			boolean msgStarts = false;
			boolean msgEnds = false;
			int i = 0;
			byte buf[] = buffer.readBytes(buffer.getRemainingDataSize());
			String message = CodecUtils.decodeString(buf);
			for (i = 0; i< message.length();i++) {
				char c = message.charAt(i);
				if (c == '[') {
					msgStarts = true;
					// A later unescaped '[' restarts the frame and drops what was collected.
					sb.delete(0, sb.length());
				} else if (msgStarts && c == ']') { 
					msgEnds = true;
				} else if (msgStarts && !msgEnds && c == ESCAPER) {
					// escaped char not received yet, wait for more data
					if (i + 1 >= message.length()) {
						break;
					}
					c = message.charAt(++i);
					sb.append(c);
				} else {
					if(msgStarts && !msgEnds) {
						sb.append(c);
					}
				}
				
				if(msgEnds) {
					break;
				}
			}
			
			boolean isConsumed = true;
			if(msgStarts && msgEnds) {
				// Example: for the text x["a",b]y the loop stops at i = 7 on ']', so the consumed
				// text is x["a",b] (eight chars) and y is left for the next call.
				String consumedString = message.substring(0, i + 1);
				byte consumedBuffer[] = CodecUtils.encodeString(consumedString);
				Log.d(TAG, "consuemd buffer lastbyte = " + consumedBuffer[consumedBuffer.length -1]);
				// Advances from startPos by the encoded byte length of the consumed text, because
				// i counts chars, not bytes.
				buffer.setPosition(startPos + consumedBuffer.length);
				message = sb.toString();

				decodeResult.result = extractMessage(message);
				isConsumed = true;
				
				Log.d(TAG, "IN <<< " + decodeResult.result);

			} else {
				if(msgStarts) {
					buffer.setPosition(startPos);
					isConsumed= false;
				}
			}
			
			return isConsumed;
		}
		
		/**
		 * Expects the unescaped body, a quoted namespace and then a comma: for "a",b the comma is
		 * at 3, giving namespace a and message b. A comma at index 2 or earlier, or none, gives
		 * null.
		 */
		private NetcastMessage extractMessage(String msg) {
			int i = msg.indexOf(',');
			if (i <= 2) return null;
			String namespace = msg.substring(1, i - 1);
			String message = msg.substring(i + 1);
			return new NetcastMessage(namespace, message);
		}

		/**
		 * Returns str itself when nothing needs escaping; otherwise, for example, a[b becomes
		 * a\[b.
		 */
		private String getEscapedString(String str) {
			if (shouldEscape(str)) {
				StringBuilder strBuf = new StringBuilder();
				
				for (int i = 0; i < str.length(); ++i) {
					char ch = str.charAt(i);

					if (shouldEscape(ch)) {
						strBuf.append(ESCAPER);
					}

					strBuf.append(ch);
				}
				
				return strBuf.toString();
			} else {
				return str;
			}
		}

		private boolean shouldEscape(String s) {
			for (int i = 0; i < ESCAPED_CHARS.length; ++i) {
				if (s.indexOf(ESCAPED_CHARS[i]) >= 0) {
					return true;
				}
			}

			return false;
		}

		private boolean shouldEscape(char c) {
			for (int i = 0; i < ESCAPED_CHARS.length; ++i) {
				if (c == ESCAPED_CHARS[i]) {
					return true;
				}
			}
			
			return false;
		}
	}

}
