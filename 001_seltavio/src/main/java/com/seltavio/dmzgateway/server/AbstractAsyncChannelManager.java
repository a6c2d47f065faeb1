package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.Message;
import com.seltavio.common.mx.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Exchanges messages over asynchronous channels. Each whole message read is handed to the
 * subclass's public {@link MessageHandler} method whose second parameter is the message's class:
 * the class registered for its type, or {@link GenericMessage} for any type not registered.
 */
public abstract class AbstractAsyncChannelManager implements AsynchronousIOHandler {
    /**
     * The map is keyed by message type. Registering a second class for the same type replaces the
     * first.
     */
    private final Map<Integer, Class<? extends GenericMessage>> messageTypes =
            new ConcurrentHashMap<Integer, Class<? extends GenericMessage>>();
    /** Bytes read but not yet a whole message, by channel. */
    private final Map<AsynchronousIOChannel, ByteBuffer> received = new ConcurrentHashMap<AsynchronousIOChannel, ByteBuffer>();

    /**
     * Makes messages of a type arrive as their own class.
     *
     * @param pClass A message class with a public no-argument constructor.
     */
    protected void registerMessage(Class<? extends GenericMessage> pClass) {
        try {
            // An instance is created only to ask its type, so the class needs an accessible
            // no-argument constructor.
            messageTypes.put(pClass.newInstance().getType(), pClass);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot register message " + pClass.getName(), e);
        }
    }

    /**
     * Starts reading messages from a connected channel.
     *
     * @param pChannel The channel.
     */
    protected void initiateRead(AsynchronousIOChannel pChannel) {
        pChannel.initiateRead();
    }

    /**
     * Queues a message for sending; a failure reaches {@link #writeErrorOccurred}.
     *
     * @param pChannel The channel.
     * @param pMessage The message.
     */
    protected void sendMessage(AsynchronousIOChannel pChannel, Message pMessage) {
        ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        try {
            // A ByteArrayOutputStream does no real I/O, so an IOException here can only come from
            // the message itself.
            pMessage.writeTo(_bytes);
        } catch (IOException e) {
            throw new IllegalStateException("Writing to memory failed", e);
        }
        pChannel.initiateWrite(ByteBuffer.wrap(_bytes.toByteArray()));
    }

    /**
     * Closes a channel and drops what was read of it.
     *
     * @param pChannel The channel.
     */
    protected void closeChannel(AsynchronousIOChannel pChannel) {
        // Removing the entry again on a later CLOSED read is harmless.
        received.remove(pChannel);
        pChannel.close();
    }

    @Override
    public void readCompleted(AsynchronousIOChannel pChannel, IOCompletionStatus pStatus, ByteBuffer pData) {
        // On close, bytes kept that were not yet a whole message are dropped without being
        // dispatched.
        if (pStatus.result() == IOCompletionStatus.Result.CLOSED) {
            received.remove(pChannel);
            channelClosed(pChannel);
            return;
        }
        // Kept bytes are not dropped here; closeChannel drops them.
        if (pStatus.result() == IOCompletionStatus.Result.FAILED) {
            readErrorOccurred(pChannel, pStatus.getError());
            return;
        }
        // Leftover bytes from earlier reads go in front of the new data. pData must be ready for
        // reading, with position and limit framing the bytes read.
        ByteBuffer _buffer = append(received.get(pChannel), pData);
        try {
            // One read may hold several messages, and they are dispatched in order. A null result
            // ends the loop, and the buffer is kept for the next read.
            for (GenericMessage _message = Message.readFrom(_buffer, messageTypes); _message != null;
                 _message = Message.readFrom(_buffer, messageTypes)) {
                dispatch(pChannel, _message);
            }
        } catch (IOException e) {
            // The buffer is not stored back, so the bytes of this read are not kept.
            readErrorOccurred(pChannel, e);
            return;
        }
        // A handler may have closed the channel through closeChannel. Storing the buffer then
        // would bring back an entry for a closed channel.
        if (pChannel.isOpen()) {
            received.put(pChannel, _buffer);
        }
    }

    @Override
    public void writeCompleted(AsynchronousIOChannel pChannel, IOCompletionStatus pStatus) {
        if (pStatus.result() == IOCompletionStatus.Result.FAILED) {
            writeErrorOccurred(pChannel, pStatus.getError());
        }
    }

    private static ByteBuffer append(ByteBuffer pKept, ByteBuffer pData) {
        // Without leftover bytes, pData itself is returned and may be kept until the next read.
        if (pKept == null || !pKept.hasRemaining()) {
            return pData;
        }
        // For example, 3 kept bytes and 10 new ones make a 13-byte buffer. flip makes it readable
        // from the start.
        ByteBuffer _buffer = ByteBuffer.allocate(pKept.remaining() + pData.remaining());
        _buffer.put(pKept).put(pData).flip();
        return _buffer;
    }

    private void dispatch(AsynchronousIOChannel pChannel, GenericMessage pMessage) {
        // getMethods lists only public methods, inherited ones included. The message class must
        // match exactly, not as a subclass. The first match wins, and getMethods gives no fixed
        // order.
        for (Method _method : getClass().getMethods()) {
            Class<?>[] _parameters = _method.getParameterTypes();
            if (_method.isAnnotationPresent(MessageHandler.class) && _parameters.length == 2
                    && _parameters[1] == pMessage.getClass()) {
                try {
                    // The first parameter must accept the channel, or invoke throws an
                    // IllegalArgumentException, which is not caught. A handler's own exception is
                    // logged, so the remaining messages of the buffer are still dispatched.
                    _method.invoke(this, pChannel, pMessage);
                } catch (InvocationTargetException e) {
                    getLogger().error("Handling " + pMessage + " failed.", e.getCause());
                } catch (IllegalAccessException e) {
                    getLogger().error("Cannot call " + _method, e);
                }
                // Only one handler is called per message.
                return;
            }
        }
        getLogger().warn("No handler for " + pMessage);
    }

    /**
     * The other end closed a channel.
     *
     * @param pChannel The channel.
     */
    protected abstract void channelClosed(AsynchronousIOChannel pChannel);

    /**
     * Reading a channel failed, or what was read is no message.
     *
     * @param pChannel The channel.
     * @param pError The failure.
     */
    protected abstract void readErrorOccurred(AsynchronousIOChannel pChannel, Throwable pError);

    /**
     * Writing to a channel failed.
     *
     * @param pChannel The channel.
     * @param pError The failure.
     */
    protected abstract void writeErrorOccurred(AsynchronousIOChannel pChannel, Throwable pError);

    /**
     * Starts the manager's work.
     */
    protected abstract void startup();

    /**
     * Stops the manager's work and closes its channels.
     */
    protected abstract void shutdown();

    /**
     * @return The subclass's logger.
     */
    protected abstract Logger getLogger();
}
