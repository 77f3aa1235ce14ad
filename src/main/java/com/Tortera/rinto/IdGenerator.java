/*
 * Counts up from 1 on a shared AtomicInteger, so concurrent callers get distinct values within one
 * process.
 */
package com.Tortera.rinto;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ for every PendingIntent made while the app runs. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
