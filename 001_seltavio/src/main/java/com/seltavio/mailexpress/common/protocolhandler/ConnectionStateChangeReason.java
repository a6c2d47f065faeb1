package com.seltavio.mailexpress.common.protocolhandler;

/**
 * Why the link to the DMZ Gateway changed state.
 */
public enum ConnectionStateChangeReason {
    /** An expected change: connecting, logged in, or stopped on request. */
    GRACEFUL,
    /** The gateway closed the link or stopped answering pings. */
    CONNECTION_LOST,
    /** Reading from the link failed. */
    READ_ERROR,
    /** Writing to the link failed. */
    WRITE_ERROR,
    /** Connecting or logging in failed. */
    CONNECTION_FAILED
}
