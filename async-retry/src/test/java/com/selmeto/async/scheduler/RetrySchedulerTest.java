/*
 * Tests the retry scheduler with the in-memory log store, which LoggerManager uses when no Spring
 * Redis config is loaded. The tests cover a pending log that is inspected mid-retry and removed on
 * success, and a task that always throws, runs three times and fails once per submission despite a
 * throwing onFail. They also check that the running-task limit still holds after earlier tasks
 * ended by failure. JUnit creates a new instance per test, so the runs and fails counters start at
 * zero in each.
 */
package com.selmeto.async.scheduler;

import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.log.LogDo;
import com.selmeto.async.log.LoggerManager;
import com.selmeto.async.log.RetryScheduleLogService;
import com.selmeto.async.log.impl.MemoryScheduleServiceImpl;
import com.selmeto.async.service.RetrySchedulerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RetrySchedulerTest {

	private final RetrySchedulerService service = RetryScheduler.createScheduleService();

	private final AtomicInteger runs = new AtomicInteger();

	private final AtomicInteger fails = new AtomicInteger();

	@Test
	void retriesFalseUntilTrueWithItsLogPendingMeanwhile() throws Exception {
		CountDownLatch thirdRunStarted = new CountDownLatch(1);
		CompletableFuture<Boolean> thirdRunResult = new CompletableFuture<>();
		service.retrySubmit("memory-1", action(param -> {
			assertEquals("order-1", param);
			// Runs 1 and 2 return false, so the log reads a retry count of 2 while run 3 blocks on
			// the future below.
			if (runs.incrementAndGet() < 3) {
				return false;
			}
			thirdRunStarted.countDown();
			return thirdRunResult.join();
		}), TimeUnit.MILLISECONDS, 50, 50, 50);

		assertTrue(thirdRunStarted.await(5, TimeUnit.SECONDS));
		RetryScheduleLogService logger = LoggerManager.getLogger();
		assertInstanceOf(MemoryScheduleServiceImpl.class, logger);
		LogDo log = logger.findLog("memory-1");
		assertEquals("pending", log.getStatus());
		assertEquals(2, log.getRetryCnt());
		// The string parameter is logged as JSON, hence the surrounding quotes.
		assertEquals("\"order-1\"", log.getParam());
		// The client field is the ip@pid string, so it must end with this JVM's pid.
		assertTrue(log.getClient().matches(".+@" + ProcessHandle.current().pid()), log.getClient());
		List<String> notFinished = new ArrayList<>();
		logger.loadNotFinishTask().forEachRemaining(entry -> notFinished.add(entry.getId()));
		assertTrue(notFinished.contains("memory-1"));

		thirdRunResult.complete(true);
		for (int i = 0; i < 100 && logger.findLog("memory-1") != null; i++) {
			Thread.sleep(20);
		}
		assertNull(logger.findLog("memory-1"));
		// Waits well past the 50 ms period to show that no fourth run follows a success.
		Thread.sleep(200);
		assertEquals(3, runs.get());
		assertEquals(0, fails.get());
	}

	@Test
	void throwingTaskRunsOncePerPeriodThenFailsOnceEvenAfterAThrowingOnFail() throws Exception {
		for (int task = 1; task <= 2; task++) {
			// Two zero periods give three runs per submission, as the 3 × task check shows; the id
			// memory-2 is reused once the first task has failed.
			service.retrySubmit("memory-2", action(param -> {
				runs.incrementAndGet();
				throw new IllegalStateException("always");
			}), 0, 0);
			for (int i = 0; i < 100 && fails.get() < task; i++) {
				Thread.sleep(20);
			}
			// Extra wait so that a stray extra run or a second onFail would show up in the counts.
			Thread.sleep(200);
			assertEquals(3 * task, runs.get());
			assertEquals(task, fails.get());
		}
	}

	@Test
	void refusesOverLimitAtSamePlaceAfterTasksEndedByFailure() throws Exception {
		CompletableFuture<Boolean> held = new CompletableFuture<>();
		// The null entry probes the limit with no earlier task; the other two first end a task by
		// returning false or by throwing.
		List<Predicate<String>> endings = Arrays.asList(null, param -> false, param -> {
			throw new IllegalStateException("always");
		});
		try {
			for (Predicate<String> ending : endings) {
				RetrySchedulerService fresh = RetryScheduler.createScheduleService();
				if (ending != null) {
					int failsBefore = fails.get();
					fresh.retrySubmit("ended", action(ending), TimeUnit.MILLISECONDS, 10, 10);
					for (int i = 0; i < 100 && fails.get() == failsBefore; i++) {
						Thread.sleep(20);
					}
					Thread.sleep(100);
				}
				// maxAction is 6 and the check refuses once more than 6 are running
				for (int i = 0; i < 7; i++) {
					// These runs block on held, so all seven are still running when over is
					// submitted.
					fresh.retrySubmit("held-" + i, action(param -> held.join()), 60);
				}
				assertThrows(RuntimeException.class, () -> fresh.retrySubmit("over", action(param -> true), 60));
			}
		} finally {
			// Releases every held task even if an assertion failed, so no pool thread stays
			// blocked.
			held.complete(true);
		}
	}

	private RetryScheduleAction<String> action(Predicate<String> execute) {
		return new RetryScheduleAction<String>() {
			@Override
			public String getParamType() {
				return String.class.getName();
			}

			@Override
			public String getParam() {
				return "order-1";
			}

			@Override
			public boolean execute(String param) {
				return execute.test(param);
			}

			@Override
			public void onFail() {
				fails.incrementAndGet();
				// a throwing onFail must neither stop later tasks nor keep the count up
				throw new IllegalStateException("onFail");
			}
		};
	}

}
