/*
 * Ties a connected socket to a filter chain. start opens a NetStreamProcessor over the socket's
 * streams, whose callbacks enter the chain as IoBuffers, exceptions and closure. write passes
 * messages down the chain until the head calls DirectWrite. start must run before write or
 * DirectWrite, because _processor is set only there. The attribute map holds per-session values
 * for filters and handlers.
 */
package com.symetra.netcast.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

class IoSession implements NetStreamProcessor.EventListener {

    HashMap<String, Object> mAttributes = new HashMap<String, Object>();
    private OnSessionClosedListner mSessionClosedListener = null;
    IoFilterChain _filterChain = null;
    NetStreamProcessor _processor = null;
    Socket mSocket = null;

    public IoSession(Socket socket, IoFilterChain filterChain) {
        if (socket == null || filterChain == null) {
            throw new NullPointerException();
        }
        mSocket = socket;
        _filterChain = filterChain;
    }

    public Object getAttribute(String key) {
        return hasAttribute(key) ? mAttributes.get(key) : null;
    }

    public void addAttribute(String key, Object value) {
        mAttributes.put(key, value);
    }

    public void removeAttribute(String key) {
        if (hasAttribute(key)) {
            mAttributes.remove(key);
        }
    }

    public boolean hasAttribute(String key) {
        return mAttributes.containsKey(key);
    }

    public synchronized void setSessionClosedListener(
            OnSessionClosedListner l) {
        mSessionClosedListener = l;
    }

    protected synchronized void OnSessionClosed() {
        if (mSessionClosedListener != null) {
            mSessionClosedListener.onSessionClosed(this);
        }
    }

    public void start() throws IOException {
        if (!mSocket.isConnected()) {
            throw new IOException("Socket " + mSocket
                    + " already disconnected.");
        }
        // Blocking reads on this socket time out after 60 seconds.
        mSocket.setSoTimeout(60000);
        InputStream is = mSocket.getInputStream();
        OutputStream os = mSocket.getOutputStream();
        _processor = new NetStreamProcessor(is, os, this);
        _processor.start();
    }

    public void write(Object message) {
        _filterChain.writeMessage(message, this);
    }

    /**
     * Hands raw bytes to the processor; this is reached from the head filter after the chain has
     * encoded the message.
     */
    public void DirectWrite(byte[] buffer, int size) {
        _processor.write(buffer, size);
    }

    /**
     * Shuts down input and output before closing the socket. An IOException from any of these
     * steps is ignored, and the socket is closed even when a shutdown fails.
     */
    public void dispose() {
        if (mSocket.isConnected()) {
            try {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
            } catch (IOException e) {
                // ignore
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * False before start, because _processor stays null until then, and also after the socket has
     * been closed.
     */
    public boolean isConnected() {
        return _processor != null && mSocket.isConnected()
                && !mSocket.isClosed();
    }

    @Override
    // implement events of NetStreamProcessor
    public void onStreamClosed() {
        // The chain and handler learn of the closure before the closed listener is told.
        _filterChain.SessionClosed(this);
        OnSessionClosed();
    }

    @Override
    public void onMessageReceived(byte[] data, int size) {
        // Wraps the received array without copying it, with size as the data length and position
        // 0, so the chain reads from the start.
        IoBuffer buffer = new IoBuffer(data, size);
        _filterChain.MessageReceived(buffer, this);
    }

    @Override
    public void onExceptionReceived(Exception e) {
        _filterChain.ExceptionReceived(e, this);
    }

    public interface OnSessionClosedListner {
        public void onSessionClosed(IoSession session);
    }

}
