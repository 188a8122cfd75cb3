package com.calvotro.marshmello.songs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so that PendingIntents do not replace each
 * other.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
