/*
 * Runs each action at once on the task pool and queues that attempt's future. One consumer thread
 * takes the futures in queue order and waits on each. On success the action is done. On failure
 * the action either gets onFail, once its delays are used up, or the single-thread scheduler
 * resubmits it after the next delay and queues the new future. A shutdown hook stops all three
 * executors.
 */
package com.selmeto.async.service.impl;

import com.selmeto.async.content.NameThreadFactory;
import com.selmeto.async.function.RetryScheduleAction;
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

	private final ScheduledExecutorService freeExecutorService;

	private final ExecutorService taskExecutorService;

	private final ExecutorService consumerExecutorService;

	private final BlockingQueue<RetryRunnableFuture> blockingQueue = new LinkedBlockingQueue<>();

	public SimpRetryScheduleServiceImpl(ExecutorService taskExecutorService) {
		this.taskExecutorService = taskExecutorService;
		this.freeExecutorService = new ScheduledThreadPoolExecutor(1,
				new NameThreadFactory("free-schedule:", true));
		this.consumerExecutorService = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
				new SynchronousQueue<>(), new NameThreadFactory("consumer-task:", true));
		// At JVM exit this interrupts the consumer, the delay scheduler and any running attempts.
		Runtime.getRuntime().addShutdownHook(new Thread(this::doDestroy));
		// Started once, this task occupies the only consumer thread for the service's life.
		this.consumerExecutorService.submit(this::consumer);
	}

	protected void doDestroy() {
		if (!this.freeExecutorService.isShutdown()) {
			this.freeExecutorService.shutdownNow();
		}
		if (!this.consumerExecutorService.isShutdown()) {
			this.consumerExecutorService.shutdownNow();
		}
		if (!this.taskExecutorService.isShutdown()) {
			this.taskExecutorService.shutdownNow();
		}
	}

	/**
	 * Pairs an action with its latest attempt's future; the same object is reused across retries,
	 * and reset swaps in each new future.
	 */
	static class RetryRunnableFuture {
		private final RetryRunnable<?> retryRunnable;

		private Future<Boolean> future;

		public RetryRunnableFuture(RetryRunnable<?> retryRunnable, Future<Boolean> future) {
			this.retryRunnable = retryRunnable;
			this.future = future;
		}

		public void reset(Future<Boolean> future) {
			this.future = future;
		}
	}

	public void consumer() {
		// shutdownNow interrupts this thread, which ends the loop.
		while (!Thread.interrupted()) {
			RetryRunnableFuture future = null;
			try {
				// A timeout returns null, so the interrupt flag is rechecked at least once a
				// minute.
				future = this.blockingQueue.poll(60, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
				// keep the interrupt so the loop ends on shutdown
				Thread.currentThread().interrupt();
			}
			if (future == null) {
				continue;
			}
			Boolean isSuccess;
			try {
				// Blocks until this attempt finishes, so a slow attempt delays the checks of the
				// entries queued after it.
				isSuccess = future.future.get();
			} catch (InterruptedException | ExecutionException e) {
				isSuccess = false;
			}
			if (isSuccess) {
				continue;
			}
			// Called once per failed attempt to use up one delay slot. With periods {2, 10} the
			// action runs up to three times, waiting 2 and then 10 units, before onFail.
			if (!future.retryRunnable.hasNext()) {
				try {
					future.retryRunnable.getAction().onFail();
				} catch (RuntimeException ignored) {
					// a throwing callback must not end the loop for the tasks after it
				}
				continue;
			}
			final RetryRunnableFuture retryRunnableFuture = future;
			this.freeExecutorService.schedule(() -> {
				Future<Boolean> tryFuture = this.taskExecutorService.submit(retryRunnableFuture.retryRunnable);
				// The new future is set before requeueing, so the consumer never rechecks the old
				// failed future and spends another slot on it.
				retryRunnableFuture.reset(tryFuture);
				this.blockingQueue.add(retryRunnableFuture);
			}, future.retryRunnable.next(), future.retryRunnable.getTimeUnit());
		}

	}

	@Override
	public <T> void retrySubmit(String retrySubmitId, RetryScheduleAction<T> action, int... periods) {
		this.retrySubmit(retrySubmitId, action, TimeUnit.SECONDS, periods);
	}

	@Override
	public <T> void retrySubmit(String retrySubmitId, RetryScheduleAction<T> action, TimeUnit timeUnit, int... periods) {
		RetryRunnable<T> runnable = new RetryRunnable<>(action, timeUnit, periods);
		// The first attempt runs with no delay; the periods only space out the retries.
		Future<Boolean> future = this.taskExecutorService.submit(runnable);
		RetryRunnableFuture retryRunnableFuture = new RetryRunnableFuture(runnable, future);
		this.blockingQueue.add(retryRunnableFuture);
	}
}
