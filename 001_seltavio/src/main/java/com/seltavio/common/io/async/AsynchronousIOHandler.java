package com.seltavio.common.io.async;

import java.nio.ByteBuffer;

/**
 * Told, on the dispatcher's thread, when an operation on an {@link AsynchronousIOChannel} ends.
 */
public interface AsynchronousIOHandler {
    /**
     * @param pStatus How the connect ended.
     */
    void connectCompleted(IOCompletionStatus pStatus);

    /**
     * @param pChannel The channel read from.
     * @param pStatus SUCCESS with data, CLOSED at the end of the stream, or FAILED.
     * @param pData The bytes read, ready to be read; null unless SUCCESS.
     */
    void readCompleted(AsynchronousIOChannel pChannel, IOCompletionStatus pStatus, ByteBuffer pData);

    /**
     * @param pChannel The channel written to.
     * @param pStatus SUCCESS once a buffer is written whole, or FAILED.
     */
    void writeCompleted(AsynchronousIOChannel pChannel, IOCompletionStatus pStatus);
}
