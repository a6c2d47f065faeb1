/*
 * Lets a client-side channel manager start an asynchronous connect or send, then block the calling
 * thread until the I/O side reports completion or a time limit passes. initiateConnect clears the
 * shared state, creates a new channel and starts the connect. When the connect completes,
 * connectCompleted either starts reading or records the error, and then wakes the waiter through
 * signalResponseReceived. waitForResponse and signalResponseReceived share the responseReceived
 * flag and hand it off under responseWaitLock and its condition. The flag must be cleared before
 * each send or connect, or the wait returns at once.
 */
package com.seltavio.protocolhandler;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.mx.Message;
import com.seltavio.dmzgateway.server.AbstractAsyncChannelManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that provides commonly used functionality by asynchronous client-side channel managers.
 */
public abstract class AbstractAsyncClientChannelManager extends AbstractAsyncChannelManager {
    /**
     * 10 * 1000L gives 10,000 ms, so a waiter gives up after ten seconds unless
     * setMaxResponseWaitTime changes it.
     */
    protected final static long DEFAULT_MAX_RESPONSE_WAIT_TIME_IN_MILLISECONDS = 10 * 1000L;

    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractAsyncClientChannelManager.class);
    /**
     * Replaced by every initiateConnect call; sendMessageAndAwaitResponse writes to whichever
     * channel was created last.
     */
    protected AsynchronousIOChannel channel;
    protected String logonErrorMessage;
    /**
     * Set only under responseWaitLock in signalResponseReceived and read under it in
     * waitForResponse; the resets in initiateConnect and sendMessageAndAwaitResponse happen
     * without the lock.
     */
    private boolean responseReceived;
    private final Condition responseWaitCondition;
    /**
     * Any nonzero value makes sendMessageAndAwaitResponse throw an IOException carrying
     * responseErrorMessage.
     */
    private long responseResult;
    private String responseErrorMessage;
    private final ReentrantLock responseWaitLock;
    /**
     * Null after a successful connect and holds the cause after a failed one; the waiter reads it
     * through getConnectError once woken.
     */
    private Throwable connectError;
    private long maxResponseWaitTime = DEFAULT_MAX_RESPONSE_WAIT_TIME_IN_MILLISECONDS;

    /**
     * The condition is bound to this lock, so await and signal are called only while
     * responseWaitLock is held.
     */
    public AbstractAsyncClientChannelManager() {
        responseWaitLock = new ReentrantLock();
        responseWaitCondition = responseWaitLock.newCondition();
    }

    public long getMaxResponseWaitTime() {
        return maxResponseWaitTime;
    }

    /**
     * Read on each await call, so a change affects the next wait; with 0 the wait times out at
     * once unless a response is already flagged.
     */
    public void setMaxResponseWaitTime(final long maxResponseWaitTime) {
        LOGGER.debug("AbstractAsyncClientChannelManager.setMaxResponseWaitTime(): Set maxResponseWaitTime to: " + maxResponseWaitTime);
        this.maxResponseWaitTime = maxResponseWaitTime;
    }

    /**
     * Called when the asynchronous connect finishes; it wakes the waiter on success and on failure
     * alike, so callers must check getConnectError to tell them apart.
     */
    public void connectCompleted(final IOCompletionStatus status) {
        LOGGER.trace("AbstractAsyncClientChannelManager.connectCompleted(): BEGIN.");

        if (status.result() == IOCompletionStatus.Result.SUCCESS) {
            LOGGER.debug("AbstractAsyncClientChannelManager.connectCompleted(): Connection succeeded.");
            // Reading starts right after the connect so that responses to later sends can be
            // delivered and can signal the waiter.
            initiateRead(channel);
            connectError = null;
        }
        else {
            connectError = status.getError();
            LOGGER.debug("AbstractAsyncClientChannelManager.connectCompleted(): Connection failed.", connectError);
        }

        signalResponseReceived();

        LOGGER.trace("AbstractAsyncClientChannelManager.connectCompleted(): END.");
    }

    /**
     * Clearing connectError and responseReceived before the connect is started keeps a result from
     * an earlier attempt from satisfying the next waitForResponse.
     */
    protected void initiateConnect(final SocketAddress localAddress,
                                   final InetSocketAddress remoteAddress,
                                   final AsynchronousIOHandler handler) throws IOException {
        LOGGER.trace("AbstractAsyncClientChannelManager.initiateConnect(): BEGIN");

        connectError = null;
        responseReceived = false;

        channel = AsynchronousIOChannel.create();
        channel.initiateConnect(localAddress, remoteAddress, handler);

        LOGGER.trace("AbstractAsyncClientChannelManager.initiateConnect(): END");
    }

    protected void signalResponseReceived() {
        LOGGER.trace("AbstractAsyncClientChannelManager.signalResponseReceived(): BEGIN");

        responseWaitLock.lock();
        try {
            LOGGER.debug("AbstractAsyncClientChannelManager.signalResponseReceived(): Got lock.");
            responseReceived = true;
            responseWaitCondition.signal();
        }
        finally {
            responseWaitLock.unlock();
            LOGGER.debug("AbstractAsyncClientChannelManager.signalResponseReceived(): Released lock.");
        }

        LOGGER.trace("AbstractAsyncClientChannelManager.signalResponseReceived(): END");
    }

    protected Throwable getConnectError() {
        return connectError;
    }

    protected void setConnectError(final Throwable connectError) {
        this.connectError = connectError;
    }

    /**
     * responseReceived is cleared before sending; if it were cleared after, a reply arriving in
     * between would be wiped out and the wait would time out.
     */
    protected void sendMessageAndAwaitResponse(Message message) throws IOException {
        responseReceived = false;
        sendMessage(channel, message);
        waitForResponse();
        if (responseResult != 0) {
            throw new IOException(responseErrorMessage);
        }
    }

    /**
     * Returns once responseReceived is true and throws IOException when an await reaches
     * maxResponseWaitTime without a signal.
     */
    protected void waitForResponse() throws IOException {
        LOGGER.trace("AbstractAsyncClientChannelManager.waitForResponse(): BEGIN.");

        try {
            responseWaitLock.lock();

            // The loop guards against spurious wakeups, and each pass waits up to the full limit
            // again.
            while (!responseReceived) {
                // await returns false only when the time ran out before a signal arrived.
                if (!responseWaitCondition.await(maxResponseWaitTime, TimeUnit.MILLISECONDS)) {
                    LOGGER.debug("AbstractAsyncClientChannelManager.waitForResponse(): Timed out while waiting for response from DMZ Gateway.");
                    throw new IOException("Timed out while waiting for response from server.");
                }
            }
        }
        catch (InterruptedException e) {
            // On interrupt the method passes the signal on to any other waiter and returns without
            // throwing.
            LOGGER.warn("AbstractAsyncClientChannelManager.waitForResponse(): Got interrupted.");
            responseWaitCondition.signal();
        }
        finally {
            responseWaitLock.unlock();
        }

        LOGGER.trace("AbstractAsyncClientChannelManager.waitForResponse(): END.");
    }

    /**
     * Supplies this class's logger to the base class so that shared logging goes under this name.
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
