/*
 * Checked exception for persistent-storage failures that carries a PersistentStorageErrorType next
 * to the usual message and cause, so callers can branch on the kind of failure.
 */
package com.seltavio.mailexpress.server.persistence;

public class PersistentStorageException extends Exception {

    public PersistentStorageException(PersistentStorageErrorType pErrorType,
                                      String pMessage) {
        super(pMessage);
        this.errorType = pErrorType;
    }

    public PersistentStorageException(PersistentStorageErrorType pErrorType,
                                      Throwable pCause) {
        super(pCause);
        this.errorType = pErrorType;
    }

    public PersistentStorageException(PersistentStorageErrorType pErrorType,
                                      String pMessage,
                                      Throwable pCause) {
        super(pMessage, pCause);
        this.errorType = pErrorType;
    }

    /** Returns the <code>PersistentStorageErrorType</code> associated with this error.
     */
    public PersistentStorageErrorType getPersistentStorageErrorType() {
        return errorType;
    }
    
    /**
     * Set once by every constructor; none of them checks it, so it is null if a caller passes
     * null.
     */
    private final PersistentStorageErrorType errorType;
}
