package com.seltavio.common.io.async;

import com.seltavio.common.io.async.impl.nio.NioEventDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A TCP connection that connects, reads and writes without blocking the caller: the work is done
 * on the {@link AsynchronousIoSubsystem}'s dispatcher thread, and an {@link AsynchronousIOHandler}
 * is told of the results.
 */
public class AsynchronousIOChannel implements NioEventDispatcher.Listener {
    private static final int READ_BUFFER_SIZE = 8192;

    private final NioEventDispatcher dispatcher;
    private final SocketChannel socket;
    /**
     * Concurrent because any thread may queue a write while the dispatcher's thread drains the
     * queue.
     */
    private final Queue<ByteBuffer> pendingWrites = new ConcurrentLinkedQueue<ByteBuffer>();
    private volatile InetSocketAddress remoteAddress;
    private AsynchronousIOHandler handler;
    /** Only used on the dispatcher's thread. */
    private SelectionKey key;

    private AsynchronousIOChannel(NioEventDispatcher pDispatcher, SocketChannel pSocket) {
        dispatcher = pDispatcher;
        socket = pSocket;
    }

    /**
     * @return A new, unconnected channel driven by the current subsystem.
     * @throws IOException If no socket can be opened.
     */
    public static AsynchronousIOChannel create() throws IOException {
        SocketChannel _socket = SocketChannel.open();
        // Selector registration needs a non-blocking channel, and connect, read and write then
        // return at once instead of waiting.
        _socket.configureBlocking(false);
        return new AsynchronousIOChannel(AsynchronousIoSubsystem.instance().getDispatcher(), _socket);
    }

    /**
     * Starts connecting; pHandler's connectCompleted is called when it ends.
     *
     * @param pLocalAddress The local address to bind to, or null for any.
     * @param pRemoteAddress The address to connect to.
     * @param pHandler Told of this channel's results from now on.
     * @throws IOException If the local address cannot be bound.
     */
    public void initiateConnect(SocketAddress pLocalAddress, InetSocketAddress pRemoteAddress,
                                AsynchronousIOHandler pHandler) throws IOException {
        handler = pHandler;
        remoteAddress = pRemoteAddress;
        // Binding is done on the caller's thread, so a bind failure is thrown to the caller
        // instead of reaching the handler; a null address lets the system pick one.
        socket.bind(pLocalAddress);
        dispatcher.invoke(() -> {
            try {
                key = dispatcher.register(socket, this);
                // The connect may end at once; otherwise it ends in ready() when the key reports
                // the socket connectable.
                if (socket.connect(pRemoteAddress)) {
                    handler.connectCompleted(IOCompletionStatus.SUCCESS);
                }
                else {
                    key.interestOps(SelectionKey.OP_CONNECT);
                }
            } catch (IOException | RuntimeException e) {
                // Closed before the handler is told, so the handler sees a closed channel whose
                // key is no longer valid.
                close();
                handler.connectCompleted(IOCompletionStatus.failed(e));
            }
        });
    }

    /**
     * Starts reading: from now until the channel closes, the handler gets each chunk read.
     */
    public void initiateRead() {
        // Tasks run in the order given, so after initiateConnect this runs once the key exists;
        // before it, key is null and nothing happens.
        dispatcher.invoke(() -> interest(SelectionKey.OP_READ, true));
    }

    /**
     * Queues bytes to write; the handler is told when they are written or the write fails.
     *
     * @param pData The bytes, ready to be read.
     */
    public void initiateWrite(ByteBuffer pData) {
        // Queued before the task runs, so the data is there when the socket reports writable;
        // buffers go out in the order queued.
        pendingWrites.add(pData);
        dispatcher.invoke(() -> interest(SelectionKey.OP_WRITE, true));
    }

    /**
     * @return True until the channel is closed.
     */
    public boolean isOpen() {
        return socket.isOpen();
    }

    /**
     * @return The address this channel connects to.
     */
    public InetSocketAddress remoteAddress() {
        return remoteAddress;
    }

    /**
     * Closes the connection; the handler is not told, also of a read or write this close cuts
     * short.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    @Override
    public void ready(SelectionKey pKey) {
        // A connect is handled alone; readiness still pending for read or write is reported again
        // by the next select.
        if (pKey.isConnectable()) {
            try {
                socket.finishConnect();
                interest(SelectionKey.OP_CONNECT, false);
                handler.connectCompleted(IOCompletionStatus.SUCCESS);
            } catch (IOException e) {
                close();
                handler.connectCompleted(IOCompletionStatus.failed(e));
            }
            return;
        }
        // Checked again because the handler called from read() may close the channel, and a
        // cancelled key cannot be asked what is ready.
        if (pKey.isValid() && pKey.isReadable()) {
            read();
        }
        if (pKey.isValid() && pKey.isWritable()) {
            write();
        }
    }

    private void read() {
        // A new buffer for each read, so the handler may keep the one it gets.
        ByteBuffer _buffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
        try {
            // A negative count means the other end closed its side; read interest is dropped so
            // CLOSED is reported once.
            if (socket.read(_buffer) < 0) {
                interest(SelectionKey.OP_READ, false);
                handler.readCompleted(this, IOCompletionStatus.CLOSED, null);
                return;
            }
        } catch (IOException e) {
            interest(SelectionKey.OP_READ, false);
            // A failure caused by close() is not reported, since close never tells the handler.
            if (isOpen()) {
                handler.readCompleted(this, IOCompletionStatus.failed(e), null);
            }
            return;
        }
        _buffer.flip();
        handler.readCompleted(this, IOCompletionStatus.SUCCESS, _buffer);
    }

    private void write() {
        try {
            // A buffer the socket takes only in part stays at the head with write interest still
            // on, and the rest goes when the socket is writable again.
            for (ByteBuffer _data = pendingWrites.peek(); _data != null; _data = pendingWrites.peek()) {
                socket.write(_data);
                if (_data.hasRemaining()) {
                    return;
                }
                pendingWrites.poll();
                handler.writeCompleted(this, IOCompletionStatus.SUCCESS);
            }
            // With the queue empty, interest is dropped, or select would report the writable
            // socket over and over.
            interest(SelectionKey.OP_WRITE, false);
        } catch (IOException e) {
            // Every queued buffer is dropped; the handler gets one failure for all of them.
            pendingWrites.clear();
            interest(SelectionKey.OP_WRITE, false);
            if (isOpen()) {
                handler.writeCompleted(this, IOCompletionStatus.failed(e));
            }
        }
    }

    /**
     * Turns interest in one operation on or off, if the channel is still registered.
     */
    private void interest(int pOperation, boolean pOn) {
        // key is null before the connect task ran and invalid once the channel is closed; the call
        // then does nothing.
        if (key != null && key.isValid()) {
            key.interestOps(pOn ? key.interestOps() | pOperation : key.interestOps() & ~pOperation);
        }
    }
}
