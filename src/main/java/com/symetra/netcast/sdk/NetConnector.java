package com.symetra.netcast.sdk;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

class NetConnector {
	String mIp;
	int mPort;
	
	IoSession _session = null;
	IoFilterChain _filterChain = null;

	public NetConnector(String ip, int port, IoHandler handler) {
		this.mIp = ip;
		this.mPort = port;
		_filterChain =  new IoFilterChain(handler);
	}

	public IoFilterChain getFilterChain() {
		return _filterChain;
	}
	
	public IoSession getSession() {
		return _session;
	}
	
	/**
	 * Opens a blocking TCP connection and throws if the host cannot be resolved or reached. On
	 * failure the previous _session is left unchanged.
	 */
	public void connect() throws UnknownHostException, IOException {
		Socket newjoin = new Socket(mIp, mPort);
		this._session = new IoSession(newjoin, _filterChain);
		_session.start();
	}

	/**
	 * Call only after connect has succeeded, because _session is null until then.
	 */
	public boolean isConnected() {
		return _session.isConnected();
	}
	public void Dispose() {
		if(_session != null) {
			_session.dispose();
		}
	}

	
}
