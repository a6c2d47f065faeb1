package com.seltavio.common.io.async;

/**
 * How an asynchronous connect, read or write ended.
 */
public final class IOCompletionStatus {
    /** The outcomes. */
    public enum Result {
        SUCCESS,
        /** The operation failed; see {@link IOCompletionStatus#getError()}. */
        FAILED,
        /** The other end closed the connection. */
        CLOSED
    }

    /**
     * Shared because they carry no error; only failed() makes a new status per call.
     */
    static final IOCompletionStatus SUCCESS = new IOCompletionStatus(Result.SUCCESS, null);
    static final IOCompletionStatus CLOSED = new IOCompletionStatus(Result.CLOSED, null);

    private final Result result;
    private final Throwable error;

    private IOCompletionStatus(Result pResult, Throwable pError) {
        result = pResult;
        error = pError;
    }

    /**
     * @param pError Why the operation failed.
     * @return A FAILED status.
     */
    static IOCompletionStatus failed(Throwable pError) {
        // Package-private like the constants, so only this package makes statuses and handlers
        // only read them.
        return new IOCompletionStatus(Result.FAILED, pError);
    }

    /**
     * @return The outcome.
     */
    public Result result() {
        return result;
    }

    /**
     * @return Why the operation failed, or null.
     */
    public Throwable getError() {
        return error;
    }
}
