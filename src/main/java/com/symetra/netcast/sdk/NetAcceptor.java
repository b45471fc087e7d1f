/*
 * Accepts TCP connections on a port and wraps each one in an IoSession that shares one
 * IoFilterChain built from the handler. startListening opens the server socket and starts the
 * accept thread; each started session joins _sessions, and onSessionClosed removes and disposes
 * it. dispose sets the exit flag and closes the server socket, which ends the blocked accept, then
 * disposes every listed session.
 */
package com.symetra.netcast.sdk;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

class NetAcceptor implements IoSession.OnSessionClosedListner{
	
	String _myIp = null;
	
	int port = 0;
	
	ServerSocket mSocket = null;
	
	ArrayList<IoSession> _sessions = new ArrayList<IoSession>();
	
	boolean mPendingExit = false;
	
	private class ListeningThreadRunnable implements Runnable {

		@Override
		public void run() {
			
			while(!mPendingExit) {
				Socket client = null;
				try {
					client = mSocket.accept();
				}catch(SocketTimeoutException e) {
					continue;
				}catch(IOException e) {
					// Closing mSocket in dispose lands here and ends the thread.
					return;
				}

				IoSession session = new IoSession(client, _filterChain);
				session.setSessionClosedListener(NetAcceptor.this);
				
				try {
					session.start();
					synchronized (NetAcceptor.this) {
						_sessions.add(session);
					}
				} catch (IOException e) {
					// A session that fails to start is disposed and never added to _sessions.
					session.dispose();
				}
			}
		}
	}
	
	
	public NetAcceptor(String ip, int _port, IoHandler handler) {
		this.port = _port;
		_filterChain =  new IoFilterChain(handler);
	}
	
	public ArrayList<IoSession> getSessions() {
		return _sessions;
	}
	
	IoFilterChain _filterChain = null;
	
	public IoFilterChain getFilterChain() {
		return _filterChain;
	}
	
	Thread _accepterThread = null;
	
	public boolean startListening() throws IOException {
		mSocket = new ServerSocket(port);
		_accepterThread = new Thread(new ListeningThreadRunnable());
		_accepterThread.start();
		return true;
	}
	
	public void join() {
		boolean joining = true;
		// Retries after an interruption, so join returns only once the accept thread has ended.
		while(joining) {
			try {
				if(_accepterThread != null) {
					_accepterThread.join();
				}
				joining = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		 
	}
	
	public synchronized void dispose() throws IOException {
		this.mPendingExit = true;
		if(mSocket != null) mSocket.close();
		@SuppressWarnings("unchecked")
		ArrayList<IoSession> sessions = (ArrayList<IoSession>) _sessions.clone();
		for(IoSession session : sessions) {
			session.dispose();
		}
	}

	@Override
	public synchronized void onSessionClosed(IoSession closedSession) {
		_sessions.remove(closedSession);
		closedSession.dispose();
	}

}
