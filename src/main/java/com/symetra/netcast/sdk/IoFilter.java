package com.symetra.netcast.sdk;

/**
 * Node of a doubly linked chain. Inbound events move toward the next filter, writes toward the
 * previous one. Each implementation passes an event on by calling that neighbour itself.
 */
abstract class IoFilter {
    private IoFilter mNextFilter;
    private IoFilter mPrevFilter;

    /**
     * @return the next filter in the chain
     */
    public IoFilter getNextFilter() {
        return mNextFilter;
    }

    /**
     * sets the NextFilter of this Filter
     */
    public void setNextFilter(IoFilter next) {
        mNextFilter = next;
    }

    /**
     * @return the previous filter in the chain
     */
    public IoFilter getPrevFilter() {
        return mPrevFilter;
    }

    /**
     * sets the PrevFilter of this Filter
     */
    public void setPrevFilter(IoFilter prev) {
        mPrevFilter = prev;
    }

    /**
     * when session is closed
     */
    public abstract void sessionClosed(IoSession session);

    /**
     * when an exception is thrown
     */

    public abstract void exceptionReceived(Exception e, IoSession session);

    /**
     * when a message has been received
     */
    public abstract void messageReceived(Object message, IoSession session);

    /**
     * when a message is being written
     */
    public abstract void filterWrite(Object message, IoSession session);
}
