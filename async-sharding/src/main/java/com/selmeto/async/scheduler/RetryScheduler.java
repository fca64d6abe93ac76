/*
 * Builds the default retry service: a fixed pool with one thread per processor but never fewer
 * than three, behind an unbounded queue. The pool is wrapped in the counting service with a
 * maxAction of three.
 */
package com.selmeto.async.scheduler;

import com.selmeto.async.content.NameThreadFactory;
import com.selmeto.async.service.RetrySchedulerService;
import com.selmeto.async.service.impl.RetryScheduleServiceImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RetryScheduler {


    public static RetrySchedulerService createScheduleService(){
        return new RetryScheduleServiceImpl(createExecutorService(3),3);
    }



    private static ExecutorService createExecutorService(int threads) {
        // On a two-core machine this yields 3 threads; on eight cores it yields 8.
        int nThreads = Math.max(Runtime.getRuntime().availableProcessors(),threads);
        return new ThreadPoolExecutor(
                nThreads,
                nThreads,
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),new NameThreadFactory("scheduler-async-",true));
    }
}
