/*
 * Links filters into a doubly linked chain between a fixed head and tail. Inbound events
 * (messages, exceptions and closure) enter at the head and move toward the tail, which hands them
 * to the IoHandler. Writes enter at the tail and move back toward the head, which sends IoBuffer
 * contents through the session. Each filter must forward an event to its neighbour itself, or the
 * event stops there.
 */
package com.symetra.netcast.sdk;

import java.util.ArrayList;

class IoFilterChain {

    ArrayList<IoFilter> _filters = new ArrayList<IoFilter>();
    IoHandler _handler = null;

    public IoFilterChain(IoHandler handler) {
        _handler = handler;

        // Set the chain.
        HeadIoFilter headFilter = new HeadIoFilter();
        TailIoFilter tailFilter = new TailIoFilter(_handler);

        headFilter.setNextFilter(tailFilter);
        tailFilter.setPrevFilter(headFilter);

        _filters.add(headFilter);
        _filters.add(tailFilter);
    }

    /**
     * Splices the filter in just before the tail, so filters see inbound events in the order they
     * were added and outbound writes in reverse order.
     */
    public void AddFilter(IoFilter filter) {
        IoFilter before = _filters.get(_filters.size() - 2);
        IoFilter after = _filters.get(_filters.size() - 1);

        before.setNextFilter(filter);
        filter.setNextFilter(after);
        after.setPrevFilter(filter);
        filter.setPrevFilter(before);

        // Insert into the filter array to the last but one position
        _filters.add(_filters.size() - 1, filter);
    }

    public void MessageReceived(IoBuffer buffer, IoSession session) {
        _filters.get(0).messageReceived(buffer, session);
    }

    public void ExceptionReceived(Exception e, IoSession session) {
        _filters.get(0).exceptionReceived(e, session);
    }

    public void writeMessage(Object message, IoSession session) {
        _filters.get(_filters.size() - 1).filterWrite(message, session);
    }

    public void SessionClosed(IoSession session) {
        _filters.get(0).sessionClosed(session);
    }

    // filter of the head
    private static class HeadIoFilter extends IoFilter {

        public HeadIoFilter() {
        }

        @Override
        public void exceptionReceived(Exception e, IoSession session) {
            this.getNextFilter().exceptionReceived(e, session);
        }

        @Override
        public void messageReceived(Object message, IoSession session) {
            this.getNextFilter().messageReceived(message, session);
        }

        @Override
        public void filterWrite(Object message, IoSession session) {
            // Only IoBuffer messages reach the socket, so an earlier filter has to turn any other
            // message into an IoBuffer; anything else is not written here.
            if (message instanceof IoBuffer) {
                IoBuffer buffer = (IoBuffer) message;
                session.DirectWrite(buffer.getRawBuffer(), buffer.getDataSize());
            }
        }

        @Override
        public void sessionClosed(IoSession session) {
            this.getNextFilter().sessionClosed(session);
        }

    }

    // filter of the tail
    private static class TailIoFilter extends IoFilter {
        IoHandler _handler = null;

        public TailIoFilter(IoHandler handler) {
            _handler = handler;
        }

        @Override
        public void exceptionReceived(Exception e, IoSession session) {
            _handler.exceptionReceived(e, session);
        }

        @Override
        public void messageReceived(Object message, IoSession session) {
            _handler.messageReceived(message, session);
        }

        /**
         * Passes the write back to the most recently added filter, or to the head when none was
         * added.
         */
        @Override
        public void filterWrite(Object message, IoSession session) {
            this.getPrevFilter().filterWrite(message, session);
        }

        @Override
        public void sessionClosed(IoSession session) {
            _handler.sessionClosed(session);
        }
    }

}
