/*
 * Unit tests for LRUCache. They check that it drops the least recently used entries once either
 * the entry count or the total byte size goes past its limit, and that a get counts as a use.
 */
package com.teltetro.android.secrets;

import static org.junit.Assert.*;

import org.junit.Test;

/** The session's cache of decrypted contents. */
public class LRUCacheTest {

    @Test
    public void evictsTheLeastRecentlyUsedPastTheCount() {
        LRUCache c = new LRUCache(2, 100);
        c.update(1, new byte[1]);
        c.update(2, new byte[1]);
        // Reading key 1 leaves key 2 as the oldest, so adding key 3 past the count of 2 drops key
        // 2.
        c.get(1);
        c.update(3, new byte[1]);
        assertNull(c.get(2));
        assertNotNull(c.get(1));
        assertNotNull(c.get(3));
    }

    @Test
    public void evictsPastTheBytesButKeepsTheNewestValue() {
        LRUCache c = new LRUCache(5, 10);
        c.update(1, new byte[4]);
        c.update(2, new byte[4]);
        // Three 4-byte values make 12 bytes against the limit of 10, so the oldest, key 1, goes.
        c.update(3, new byte[4]);
        assertNull(c.get(1));
        assertNotNull(c.get(2));
        // A single 20-byte value is over the 10-byte limit on its own, yet it is expected to stay
        // while every older value is dropped.
        c.update(4, new byte[20]);
        assertNull(c.get(2));
        assertNull(c.get(3));
        assertEquals(20, c.get(4).length);
        c.remove(4);
        assertNull(c.get(4));
    }
}
