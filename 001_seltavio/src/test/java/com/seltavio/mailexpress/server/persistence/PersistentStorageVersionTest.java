/*
 * Checks version ordering: numeric segments compared left to right, missing trailing segments
 * counting as zero, and an empty version refused.
 */
package com.seltavio.mailexpress.server.persistence;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PersistentStorageVersionTest {

    private static int compare(String pLeft, String pRight) {
        // signum turns compareTo's result into -1, 0 or 1, so the tests do not depend on its size.
        return Integer.signum(new PersistentStorageVersion(pLeft).compareTo(new PersistentStorageVersion(pRight)));
    }

    @Test
    public void versionsCompareSegmentBySegmentWithMissingSegmentsAsZero() {
        // 10 beats 9 as a number even though "10" sorts before "9" as text.
        assertEquals(1, compare("1.10", "1.9"));
        assertEquals(-1, compare("9.0", "10.0"));
        assertEquals(0, compare("1.2", "1.2.0"));
        assertEquals(-1, compare("1.2", "1.2.0.1"));
        // The space before 2 is ignored when the segment is read.
        assertEquals(0, compare("1. 2", "1.2"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyVersionIsRefused() {
        new PersistentStorageVersion("");
    }
}
