package com.seltavio.mailexpress.common;

import java.util.ArrayList;

/**
 * Collection helpers that spare the caller the type arguments.
 */
public final class Kit {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Kit() {
    }

    /**
     * @return A new, empty list.
     */
    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<T>();
    }
}
