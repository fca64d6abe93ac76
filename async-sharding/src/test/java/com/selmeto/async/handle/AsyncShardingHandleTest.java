/*
 * Tests AsyncShardingHandle on a four-thread pool: items run with the caller's MDC and no more
 * than threadsNum run at once. A null item is skipped and a thrown exception goes to the handler
 * without stopping the rest. A threadsNum outside 2 to the pool maximum is refused, and empty data
 * submits nothing.
 */
package com.selmeto.async.handle;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class AsyncShardingHandleTest {

    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    @Test
    void runsEachItemWithCallerMdcAtMostThreadsNumAtATime() throws InterruptedException {
        Map<Object, String> seen = new ConcurrentHashMap<>();
        List<Object> failed = new CopyOnWriteArrayList<>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        MDC.put("traceId", "t-1");
        // executes returns only after all items finish, since the assertions below read the
        // results without waiting.
        new AsyncShardingHandle(pool).threadsNum(2)
                .exceptionHandler((item, e) -> failed.add(item))
                .toRunnable(Arrays.asList(1, 2, null, 3, 4, 5), item -> {
                    // Records the highest concurrent count; the 50 ms sleep makes runs overlap, so
                    // the bound of two is actually tested.
                    maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                    seen.put(item, MDC.get("traceId"));
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                    running.decrementAndGet();
                    if (item == 3) {
                        throw new IllegalStateException("item 3");
                    }
                }).executes();
        MDC.clear();
        pool.shutdown();
        // The null item never reaches the runnable, so only the five non-null keys appear.
        assertEquals(Map.of(1, "t-1", 2, "t-1", 3, "t-1", 4, "t-1", 5, "t-1"), seen);
        assertEquals(List.of(3), failed);
        assertTrue(maxRunning.get() <= 2, "at most two at a time, saw " + maxRunning.get());
    }

    @Test
    void refusesThreadsOutsideTwoToPoolMaximumAndSkipsEmptyData() {
        AsyncShardingHandle handle = new AsyncShardingHandle(pool);
        // The pool allows at most four threads, so 1 and 5 fall outside the accepted range.
        assertThrows(RuntimeException.class, () -> handle.threadsNum(1));
        assertThrows(RuntimeException.class, () -> handle.threadsNum(5));
        assertTimeout(Duration.ofSeconds(1), () -> handle.threadsNum(4).toRunnable(List.of(), item -> fail()).executes());
        // A task count of zero shows that the empty list put nothing on the pool.
        assertEquals(0, pool.getTaskCount());
        pool.shutdown();
    }
}
