/*
 * Hands out request ids from one shared counter that never yields 0, the id Facebook.post passes.
 */
package fr.talrira.core.json.requests;

import fr.talrira.core.Requests;

import java.util.concurrent.atomic.AtomicInteger;

interface JSONRequests extends Requests {

    public static final class RequestsId {

        private static AtomicInteger mRequestId = new AtomicInteger();

        static int nextRequestId() {
            final int requestId = mRequestId.incrementAndGet();
            // After wraparound the counter reaches 0; that value is skipped by incrementing once
            // more.
            return requestId != 0 ? requestId : mRequestId.incrementAndGet();
        }

    }

}
