package com.seltavio.common.io.async.impl.nio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one thread around a selector: it runs the tasks handed to {@link #invoke(Runnable)} and
 * tells each registered {@link Listener} when its channel is ready.
 */
public class NioEventDispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(NioEventDispatcher.class);

    /** Told on the dispatcher's thread that a registered channel is ready. */
    public interface Listener {
        /**
         * @param pKey The channel's key, with its ready operations.
         */
        void ready(SelectionKey pKey);
    }

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    /**
     * volatile because start() sets it while invoke() reads it on any thread.
     */
    private volatile Selector selector;
    private volatile boolean running;
    private Thread thread;

    /**
     * Opens the selector and starts the dispatcher's thread.
     */
    public synchronized void start() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open a selector", e);
        }
        running = true;
        thread = new Thread(this::run, "AsyncIO-Dispatcher");
        // A daemon thread does not keep the JVM running once the program's other threads end.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the dispatcher's thread and closes the selector.
     */
    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        running = false;
        // Wakes a blocked select() so the loop sees running false and ends.
        selector.wakeup();
        try {
            // Waits at most five seconds; the selector is closed after that even if the thread is
            // still running.
            thread.join(5000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        try {
            selector.close();
        } catch (IOException e) {
            LOGGER.warn("Failed to close the selector.", e);
        }
    }

    /**
     * Runs a task on the dispatcher's thread.
     *
     * @param pTask The task.
     */
    public void invoke(Runnable pTask) {
        tasks.add(pTask);
        // Wakes select() so the task runs now instead of at the next channel event; a wakeup
        // before select makes the next select return at once.
        selector.wakeup();
    }

    /**
     * Registers a channel with no operations of interest yet; call it on the dispatcher's thread.
     *
     * @param pChannel A non-blocking channel.
     * @param pListener Told when the channel is ready.
     * @return The channel's key.
     * @throws ClosedChannelException If the channel is closed.
     */
    public SelectionKey register(SelectableChannel pChannel, Listener pListener) throws ClosedChannelException {
        // Off the dispatcher's thread, register can block until select() returns, so it is called
        // from a task.
        return pChannel.register(selector, 0, pListener);
    }

    private void run() {
        while (running) {
            try {
                selector.select();
            } catch (IOException e) {
                LOGGER.error("Selector failed; the dispatcher stops.", e);
                return;
            }
            // Tasks run after select returns, so a key a task registers is seen only in the next
            // round; one failing task is logged and the others still run.
            for (Runnable _task = tasks.poll(); _task != null; _task = tasks.poll()) {
                try {
                    _task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Dispatcher task failed.", e);
                }
            }
            Iterator<SelectionKey> _keys = selector.selectedKeys().iterator();
            while (_keys.hasNext()) {
                SelectionKey _key = _keys.next();
                // Removed first because the selector never takes keys out of this set itself.
                _keys.remove();
                try {
                    // A task or an earlier listener may have closed the channel and so cancelled
                    // its key.
                    if (_key.isValid()) {
                        ((Listener) _key.attachment()).ready(_key);
                    }
                } catch (RuntimeException e) {
                    LOGGER.error("Channel event handling failed.", e);
                }
            }
        }
    }
}
