package com.torvevio.warda.al.jazairia.app.zrikaphone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so equal intents are not merged.
 */
final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
