package com.symetra.netcast.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Answers "search-<function>" datagrams on the SSDP group with "notify-<function>-<host>:<port>",
 * announcing functionAddr.
 */
@Deprecated
class SearchableListener {
	
	private static final String TAG = "SearchableListener";

	MulticastSocket mSocket = null;
	String mFunction = "";
	InetAddress mGroup = null;
	
	InetSocketAddress mFunctionAddress = null;
	
	public SearchableListener (String function, InetSocketAddress functionAddr) {
		this.mFunction = function;
		this.mFunctionAddress = functionAddr;
	}
	
	volatile boolean mPendingStop = false;
	

	public synchronized boolean start() {
		mPendingStop = false;
		try {
			mSocket = new MulticastSocket(NetConstValues.BRAODCAST_PORT);
			mGroup = InetAddress.getByName(NetConstValues.BROADCAST_ADDR);
			// A TTL of 3 limits the multicast to three hops.
			mSocket.setTimeToLive(3);
			mSocket.joinGroup(mGroup);
		} catch (Exception e) {
			// On any setup failure everything is reset, so isStarted returns false and sendNotify
			// throws.
			if(mSocket != null) mSocket.close();
			mSocket = null;
			mGroup = null;
			return false;
		}
		
		// The thread keeps its own socket: stop() may null the field while a packet is handled.
		final MulticastSocket socket = mSocket;
		Thread listeningThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
                Log.d(TAG,"start listening!");
				byte[] buf = new byte[1024];
				// Datagrams longer than 1024 bytes are truncated.
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					while(!mPendingStop) {
                        Log.d(TAG,"receiveding");
						// stop closes the socket, so a blocked receive throws. That ends this
						// thread silently.
						socket.receive(packet);
                        if (packet.getLength() > 0) {
                            // Decodes only the received bytes, not the whole buffer.
                            String strPacket = CodecUtils.decodeString(Arrays.copyOf(packet.getData(), packet.getLength()));
                            Log.d(TAG,"received message:" + strPacket);
                            handleBraodcast(strPacket);
                        }
					}
				} catch (SocketException e) {
					
				} catch (IOException e) {
				}
				// Ended by a receive error rather than by stop(): release the socket, so isStarted
				// reports false.
				synchronized (SearchableListener.this) {
					if (mSocket == socket) {
						socket.close();
						mSocket = null;
					}
				}
			}
		});
		
		listeningThread.start();
		
		return true;
	}
	
	public synchronized void stop() {
		mPendingStop = true;
		if(mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}
	
	public synchronized boolean isStarted() {
		return mSocket != null;
	}
	
	/**
	 * Holds the lock, so stop() cannot close the socket between the check and sendNotify.
	 */
	private synchronized void handleBraodcast(String broadcast) {
		if(!broadcast.startsWith("search-")) {
			return;
		}
		// Example: "search-ssdp" gives ssdp, and "search-" gives an empty name. Any parts after a
		// second dash are ignored.
		String functionName = broadcast.split("-", -1)[1];
		if(functionName.equals(mFunction) && mSocket != null) {
			sendNotify();
		}
		
	}
	
	/**
	 * Throws if start has not succeeded or if stop has run.
	 */
	public synchronized void sendNotify() {
		if(mSocket == null) {
			throw new RuntimeException("Can not send notfiy when not started.");
		}
		//notificationFormat: "notify-" + functionName + "-" + hostname:port;
		String notfication = "notify-" + this.mFunction +
				"-" + mFunctionAddress.getAddress().getHostAddress() +
				":" + mFunctionAddress.getPort();
		byte[] notifyBuffer = CodecUtils.encodeString(notfication);

        Log.d(TAG,"sending notify!");
		DatagramPacket notifyPacket = new DatagramPacket(notifyBuffer, notifyBuffer.length, mGroup, NetConstValues.BRAODCAST_PORT);

		// The same datagram is sent five times because UDP does not guarantee delivery. Each send
		// failure is ignored.
		for(int i =0;i < 5;i++) {
			try {
				mSocket.send(notifyPacket);
			} catch (IOException e) {
				
			}
		}
	}
	

}
