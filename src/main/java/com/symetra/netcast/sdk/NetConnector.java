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
	 * Opens a blocking TCP connection and throws if the host cannot be resolved or reached; the
	 * previous _session is then left unchanged. Once connected, the previous session is disposed,
	 * and a session that fails to start is disposed before the exception is rethrown.
	 */
	public void connect() throws UnknownHostException, IOException {
		Socket socket = new Socket(mIp, mPort);
		Dispose();
		this._session = new IoSession(socket, _filterChain);
		try {
			_session.start();
		} catch (IOException e) {
			_session.dispose();
			throw e;
		}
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
