/*
 * The counter starts at 0, so the first id is 1; AtomicInteger keeps ids distinct across threads.
 */
package com.dalrinor.topnokiaringtone;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one per call, so that PendingIntents don't replace each other. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        return lastId.incrementAndGet();
    }
}
