/*
 * Final receiver of inbound filter-chain events: messages, exceptions and session closure.
 */
package com.symetra.netcast.sdk;

abstract class IoHandler {
    public abstract void messageReceived(Object message, IoSession session);

    public abstract void exceptionReceived(Exception e, IoSession session);

    public abstract void sessionClosed(IoSession session);
}
