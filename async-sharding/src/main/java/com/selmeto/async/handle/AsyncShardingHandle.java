/*
 * Runs one action over each non-null element of a collection on a caller-supplied executor,
 * capping how many run at once with a semaphore and copying the caller's MDC logging context into
 * each task. Callers chain toRunnable, optionally threadsNum and exceptionHandler, then
 * executesAsync, and may block in await on a latch until every task ends; executes does both. The
 * dispatch loop runs on a shared static pool, so the calling thread never waits for permits.
 */
package com.selmeto.async.handle;

import com.selmeto.async.content.NameThreadFactory;
import com.selmeto.async.exception.ExceptionHandler;
import com.selmeto.async.function.AsyncRunnableAction;
import com.selmeto.async.thread.ShardingRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 带 MDC 上下文的分片异步执行
 *
 * <p>
 * 用信号量限制同时执行的分片数，可通过 executes 或 await 等待分片任务结束
 * </p>
 *
 */
public class AsyncShardingHandle {

    private final static Logger log = LoggerFactory.getLogger(AsyncShardingHandle.class);

    static {
        // Shuts down only the shared dispatch pool at JVM exit; the executor passed to the
        // constructor is left to its owner.
        Runtime.getRuntime().addShutdownHook(new Thread(AsyncShardingHandle::destroy));
    }

    private final ExecutorService executorService;

    /**
     * Shared by every instance; it only runs dispatch loops that hand tasks to the supplied
     * executor.
     */
    private final static ExecutorService RUNNABLE_EXECUTOR_SERVICE = new ThreadPoolExecutor(2, 8,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new NameThreadFactory("ASH-EXECUTOR-", true));

    private Semaphore semaphore;

    private CountDownLatch latch;

    /**
     * Stays 0 unless the supplied executor is a ThreadPoolExecutor, in which case threadsNum
     * rejects every value.
     */
    private int maximumPoolSize = 0;

    private List<ShardingRunnable> shardingRunnableList;

    private ExceptionHandler<Object> exceptionHandler;


    public AsyncShardingHandle(ExecutorService executorService) {
        if (executorService instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executorService;
            this.maximumPoolSize = threadPoolExecutor.getMaximumPoolSize();
            // Only a pool still using the JDK default thread factory gets its factory replaced, so
            // custom factories are kept.
            if (Executors.defaultThreadFactory().equals(threadPoolExecutor.getThreadFactory())) {
                threadPoolExecutor.setThreadFactory(new NameThreadFactory("ASH-Thread-", true));
            }
        }
        this.executorService = executorService;
        // Three concurrent tasks by default, until threadsNum replaces the semaphore.
        this.semaphore = new Semaphore(3);
        this.shardingRunnableList = new ArrayList<>();
    }

    /**
     * JDK关闭回调函数
     */
    private static void destroy() {
        if (RUNNABLE_EXECUTOR_SERVICE != null && !RUNNABLE_EXECUTOR_SERVICE.isShutdown()) {
            RUNNABLE_EXECUTOR_SERVICE.shutdownNow();
        }
    }

    public AsyncShardingHandle exceptionHandler(ExceptionHandler<Object> exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
        return this;
    }

    /**
     * Accepts 2 up to the pool maximum; with a maximum of 8, threadsNum(4) allows four tasks at
     * once and threadsNum(9) throws.
     */
    public AsyncShardingHandle threadsNum(int threads) {
        if (threads <= 1) {
            throw new RuntimeException("threads num error 请设置至少两个线程来执行异步任务");
        }
        if (maximumPoolSize < threads) {
            throw new RuntimeException("设置线程数请不要超过线程池最大线程数");
        }
        this.semaphore = new Semaphore(threads);
        return this;
    }

    /**
     * 转化为runable对象
     *
     * @param data   数据
     * @param action 统一处理行为
     * @return 自身对象
     */
    public <T> AsyncShardingHandle toRunnable(Collection<T> data, AsyncRunnableAction<T> action) {
        if (CollectionUtils.isEmpty(data)) {
            this.shardingRunnableList = new ArrayList<>(0);
            return this;
        }
        // Captured on the calling thread now, so tasks see the context active at toRunnable, not
        // at execution.
        Map<String, String> mdcContextMap = MDC.getCopyOfContextMap();
        this.shardingRunnableList = data.parallelStream().filter(Objects::nonNull)
                .map(item -> new ShardingRunnable(item) {
                    @Override
                    public void run() {
                        try {
                            if (!ObjectUtils.isEmpty(mdcContextMap)) {
                                MDC.setContextMap(mdcContextMap);
                            }
                            action.action(item);
                        } finally {
                            // Cleared even when the action throws, so a pooled worker does not
                            // carry this context into its next task.
                            MDC.clear();
                        }
                    }
                }).collect(Collectors.toList());
        return this;
    }

    /**
     * 执行，内部接口等待
     */
    public void executes() throws InterruptedException {
        this.executesAsync();
        this.await();
    }

    /**
     * 等待
     */
    public void await() throws InterruptedException {
        // Null until executesAsync has run with a non-empty list; then await returns at once.
        if (this.latch != null) {
            this.latch.await();
        }
    }

    /**
     * 异步执行
     */
    public void executesAsync() {
        if (shardingRunnableList.isEmpty()) {
            return;
        }
        // One count per task: 10 elements give a count of 10, and await blocks until all 10
        // workers reach their finally.
        this.latch = new CountDownLatch(shardingRunnableList.size());
        RUNNABLE_EXECUTOR_SERVICE.submit(() -> {
            shardingRunnableList.forEach(item -> {
                try {
                    // Blocks the dispatch thread until a running task releases a permit, keeping
                    // submitted but unfinished tasks within the permit count.
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    log.error("semaphore.acquire e ： {}", ExceptionUtils.getStackTrace(e));
                }
                executorService.submit(() -> {
                    try {
                        item.run();
                    } catch (Exception e) {
                        if (exceptionHandler != null) {
                            // The handler gets the element the task was built from, not the
                            // wrapper.
                            exceptionHandler.onException(item.getData(), e);
                        } else {
                            log.error("runnable e ={}", ExceptionUtils.getStackTrace(e));
                        }
                    } finally {
                        // Runs whether the task succeeds or throws, so the dispatch loop and await
                        // do not stall on a failed element.
                        semaphore.release();
                        latch.countDown();
                    }
                });
            });
        });
    }

}
