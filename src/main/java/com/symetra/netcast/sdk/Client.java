/*
 * Opens a Netcast connection and sends settings text over it. connect builds a NetConnector whose
 * filter chain holds the Netcast codec filter and whose handler only logs received messages,
 * exceptions and closes. connect must succeed before writeSetting, and dispose releases the
 * connector.
 */
package com.symetra.netcast.sdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.UnknownHostException;

public class Client {
	private NetConnector nc;
	private Context context;

	public Client(Context ctx) {
		this.context = ctx;

	}

	/**
	 * Receives decoded messages and session events from the connector and only logs them.
	 */
	IoHandler handler = new IoHandler() {

		@Override
		public void messageReceived(Object message, IoSession session) {
			System.out.println("message received:" + message);
			Log.d("xxx", "message received:" + message);

		}

		@Override
		public void exceptionReceived(Exception e, IoSession session) {
			Log.d("zdw", "Exception happend!", e);
		}

		@Override
		public void sessionClosed(IoSession session) {
			Log.d("zdw", "Test session closed!" + session);
		}

	};

	public boolean connect(String hostname, int port) {
		nc = new NetConnector(hostname, port, handler);
		// The codec filter joins the chain before the connection opens.
		nc.getFilterChain().AddFilter(
				new NetcastProtocol.NetcastCodecFilter());

		try {
			// On an unknown host or I/O failure, a long toast is shown and false is returned.
			nc.connect();
		} catch (UnknownHostException e) {
			Toast.makeText(context, "unknown host:" + hostname,
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Toast.makeText(context, "IO Exception", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void writeSetting(String text) throws Exception {
		// Sends the text under the ".meta" header. Calling this before connect throws, since nc is
		// null.
		nc.getSession().write(new NetcastMessage(".meta", text));

	}

	public void dispose() {
		if (nc != null) {
			nc.Dispose();
		}
	}
}
