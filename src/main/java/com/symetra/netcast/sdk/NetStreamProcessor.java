/*
 * Couples an input and an output stream with an EventListener. The receiver thread delivers each
 * read through onMessageReceived, while write sends bytes on the caller's thread. Either side
 * reports a failure through onExceptionReceived and then onStreamClosed, which also sets the flag
 * that stops the read loop.
 */
package com.symetra.netcast.sdk;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the input on its own thread, which start() starts, and hands each chunk to the
 * listener.
 */
class NetStreamProcessor {
	public static interface EventListener {
		void onStreamClosed();
		void onMessageReceived(byte[] buffer, int size);
		void onExceptionReceived(Exception e);
	}
	
	EventListener mListener = null;
	
	InputStream mInput = null;
	OutputStream mOutput = null;

	public NetStreamProcessor(InputStream input, OutputStream output, EventListener l) {
		this.mInput = input;
		this.mOutput = output;
		this.mListener = l;
	}

	public void start() {
		new Thread(new ReceiverThreadRunnable()).start();
	}
	
	/**
	 * Checked only between reads, so a thread blocked in read stays blocked until data, end of
	 * stream or an error arrives.
	 */
	boolean _pendingExitReceive = false;
	
	protected void onStreamClosed() {
		if(mListener != null) mListener.onStreamClosed();
		_pendingExitReceive = true;
	}
	
	protected void onMessageReceived(byte[] buffer, int size) {
		if(mListener != null)
			mListener.onMessageReceived(buffer, size);
	}
	
	protected void onExceptionReceived(Exception e) {
		if(mListener != null) mListener.onExceptionReceived(e);
	}
	
	private class ReceiverThreadRunnable implements Runnable {

		@Override
		public void run() {
			int bufSize = 512;
			// One 512-byte buffer is reused for every read, so a listener that keeps the bytes
			// must copy them; only the first size bytes are valid.
			byte receivedBuffer[] = new byte[bufSize];
			while(!_pendingExitReceive) {
				int receivedSize;
				try {
					receivedSize = mInput.read(receivedBuffer, 0, bufSize);
					if(receivedSize == -1) {
						break;
					}
					EMCLog.d("zdw", "got data size " + receivedSize);
				} catch (Exception e) {
					EMCLog.d("zdw", "Session closed due to" + e);
					onExceptionReceived(e);
					break;
				}
				onMessageReceived(receivedBuffer, receivedSize);
			}
			onStreamClosed();
		}
	}

	public void write(byte[] buf, int size) {
		try {
			EMCLog.d("zdw", "write! size=" + size);
			mOutput.write(buf, 0, size);
		} catch(Exception e) {
			onExceptionReceived(e);
			onStreamClosed();
		}
	}

}
