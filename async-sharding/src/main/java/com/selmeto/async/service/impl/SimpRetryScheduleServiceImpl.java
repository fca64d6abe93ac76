/*
 * Runs retryable actions on a supplied task pool and retries failures after the given delays. A
 * submission starts its first attempt at once and queues the task together with its future. A
 * single consumer thread takes queued entries in order and waits on each result. On failure it
 * either schedules the next delay on a one-thread timer, which resubmits the task and queues it
 * again, or, once the delays are used up, runs the failure callback. A shutdown hook stops all
 * three executors.
 */
package com.selmeto.async.service.impl;

import com.selmeto.async.content.NameThreadFactory;
import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.function.RetryScheduleFail;
import com.selmeto.async.runnable.RetryRunnable;
import com.selmeto.async.service.RetrySchedulerService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpRetryScheduleServiceImpl implements RetrySchedulerService {


    /**
     * 空闲延时任务
     */
    private final ScheduledExecutorService freeExecutorService;

    /**
     * 任务执行器
     */
    private final ExecutorService taskExecutorService;

    /**
     * 消费线程
     */
    private final ExecutorService consumerExecutorService;

    /**
     * 任务队列
     */
    private final BlockingQueue<RetryRunnableFuture> blockingQueue = new LinkedBlockingQueue<>();


    public SimpRetryScheduleServiceImpl(ExecutorService taskExecutorService) {
        this.taskExecutorService = taskExecutorService;
        this.freeExecutorService = new ScheduledThreadPoolExecutor(1,new NameThreadFactory("free-schedule:",true));
        // With one thread and a SynchronousQueue, this pool has room only for the consumer loop
        // submitted below.
        this.consumerExecutorService = new ThreadPoolExecutor(1,1,60, TimeUnit.SECONDS,new SynchronousQueue<>(),new NameThreadFactory("consumer-task:",true));
        Runtime.getRuntime().addShutdownHook(new Thread(this::doDestroy));
        consumerExecutorService.submit(this::consumer);
    }

    /**
     * Runs from the JVM shutdown hook; shutdownNow interrupts running attempts and drops anything
     * still pending.
     */
    protected void doDestroy(){
        if (!freeExecutorService.isShutdown()){
            freeExecutorService.shutdownNow();
        }
        if (!consumerExecutorService.isShutdown()){
            consumerExecutorService.shutdownNow();
        }
        if (!taskExecutorService.isShutdown()){
            taskExecutorService.shutdownNow();
        }
    }

    /**
     * Pairs a task with the future of its latest attempt. reset swaps in each resubmission's
     * future, so one entry cycles through the queue.
     */
    static class RetryRunnableFuture{
        private final RetryRunnable retryRunnable;
        private Future<Boolean> future;

        public RetryRunnableFuture(RetryRunnable retryRunnable, Future<Boolean> future) {
            this.retryRunnable = retryRunnable;
            this.future = future;
        }

        public void reset(Future<Boolean> future) {
            this.future = future;
        }
    }


    /**
     * 消费线程
     */
    public void consumer(){
        while (!Thread.interrupted()){
            RetryRunnableFuture future = null;
            try {
                // The timeout lets an idle loop return to its interrupt check. A null result means
                // nothing arrived.
                future = blockingQueue.poll(60, TimeUnit.SECONDS);
            }catch (InterruptedException ignored){}
            if(future == null){
                continue;
            }
            Boolean isSuccess;
            try {
                // Blocking here means each entry waits until every earlier queued attempt has
                // finished.
                isSuccess = future.future.get();
            } catch (InterruptedException | ExecutionException e) {
                // 先变成失败状态
                isSuccess = false;
            }
            if (isSuccess){
                // 只处理不成功的
                continue;
            }
            // This call also advances the retry cursor. With periods {2,10}, the third failure
            // finds no delay left.
            if (!future.retryRunnable.hasNext()){
                // 已经重试完毕
                try {
                    future.retryRunnable.getFail().fail();
                }catch (RuntimeException ignored){
                    // a throwing callback must not end the loop for the tasks after it
                }
                continue;
            }

            final RetryRunnableFuture retryRunnableFuture = future;
            // The wait runs on the timer thread, so the consumer keeps serving other entries
            // meanwhile. For example, a next() of 2 with SECONDS resubmits after two seconds.
            freeExecutorService.schedule(() -> {
                // 重新调度
                Future<Boolean> tryFuture = taskExecutorService.submit(retryRunnableFuture.retryRunnable);
                retryRunnableFuture.reset(tryFuture);
                blockingQueue.add(retryRunnableFuture);
            }, future.retryRunnable.next(), future.retryRunnable.getTimeUnit());
        }
    }


    @Override
    public void retrySubmit(RetryScheduleAction action, RetryScheduleFail retryScheduleFail, int... periods) {
        this.retrySubmit(action,retryScheduleFail,TimeUnit.SECONDS,periods);
    }

    @Override
    public void retrySubmit(RetryScheduleAction action, RetryScheduleFail retryScheduleFail, TimeUnit timeUnit, int... periods) {
        // The first attempt has no delay; the periods only govern later retries.
        RetryRunnable runnable = new RetryRunnable(action, retryScheduleFail,timeUnit, periods);
        Future<Boolean> future = taskExecutorService.submit(runnable);
        RetryRunnableFuture retryRunnableFuture = new RetryRunnableFuture(runnable,future);
        blockingQueue.add(retryRunnableFuture);
    }
}
