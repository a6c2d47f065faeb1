package com.seltavio.common.io.async;

import com.seltavio.common.io.async.impl.nio.NioEventDispatcher;

/**
 * The process-wide asynchronous I/O subsystem: the dispatcher that drives every
 * {@link AsynchronousIOChannel}.
 */
public final class AsynchronousIoSubsystem {
    /**
     * volatile so a channel created on any thread sees the subsystem set by init().
     */
    private static volatile AsynchronousIoSubsystem instance;

    private final NioEventDispatcher dispatcher;

    private AsynchronousIoSubsystem(NioEventDispatcher pDispatcher) {
        dispatcher = pDispatcher;
    }

    /**
     * Sets up the subsystem with a dispatcher; it runs once {@link #start()} is called.
     *
     * @param pDispatcher The dispatcher.
     */
    public static void init(NioEventDispatcher pDispatcher) {
        // A later init replaces the instance; channels created before it keep the old dispatcher.
        instance = new AsynchronousIoSubsystem(pDispatcher);
    }

    /**
     * @return The subsystem last set up by {@link #init(NioEventDispatcher)}.
     */
    public static AsynchronousIoSubsystem instance() {
        // Null until init() is called; create() needs it set.
        return instance;
    }

    /**
     * Starts the dispatcher's thread.
     */
    public void start() {
        dispatcher.start();
    }

    /**
     * Stops the dispatcher's thread; channels are left as they are.
     */
    public void stop() {
        dispatcher.stop();
    }

    NioEventDispatcher getDispatcher() {
        return dispatcher;
    }
}
