/*
 * Wraps each submitted action with every SPI-loaded RetryActionWarp, then with a counting wrapper,
 * and passes it to SimpRetryScheduleServiceImpl, which runs and retries it. A shared LongAdder
 * counts unfinished actions. It goes up on submit, and down on success or after the final failure
 * callback. A submit is refused once the count exceeds maxAction.
 */
package com.selmeto.async.service.impl;

import com.selmeto.async.action.RetryActionWarp;
import com.selmeto.async.function.RetryActionAdapter;
import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.function.RetryScheduleFail;
import com.selmeto.async.service.RetrySchedulerService;
import com.selmeto.async.util.spi.SpiLoader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

public class RetryScheduleServiceImpl implements RetrySchedulerService {

	private static final List<RetryActionWarp> ACTION_WARPS = SpiLoader.loadAllServiceAndSort(
			Thread.currentThread().getContextClassLoader(), RetryActionWarp.class);

	/**
	 * 代理
	 */
	private final RetrySchedulerService delegate;

	/**
	 * 允许的最大并行的任务数
	 */
	private final int maxAction;

	/**
	 * 当前正在运行的任务数
	 */
	private final LongAdder COUNT = new LongAdder();

	public RetryScheduleServiceImpl(ExecutorService executorService, int maxAction) {
		this.maxAction = maxAction;
		this.delegate = new SimpRetryScheduleServiceImpl(executorService);
	}

	@Override
	public <T> void retrySubmit(String retrySubmitId, RetryScheduleAction<T> action, int... periods) {
		this.retrySubmit(retrySubmitId, action, TimeUnit.SECONDS, periods);
	}

	@Override
	public <T> void retrySubmit(String retrySubmitId, RetryScheduleAction<T> retryScheduleAction, TimeUnit timeUnit,
			int... periods) {
		checkAllowSubmitNewAction();
		// Each warp wraps the previous result, so the last one in the loaded order ends up
		// outermost.
		for (RetryActionWarp actionWarp : ACTION_WARPS) {
			retryScheduleAction = actionWarp.warpAction(retrySubmitId, retryScheduleAction, periods);
		}
		// Counted only after the warps, so a warp that throws leaves the count unchanged.
		COUNT.increment();
		retryScheduleAction = this.countWarp(retryScheduleAction);
		this.delegate.retrySubmit(retrySubmitId, retryScheduleAction, timeUnit, periods);
	}

	private <T> RetryScheduleAction<T> countWarp(RetryScheduleAction<T> retryScheduleAction) {
		return new RetryActionAdapter<T>(retryScheduleAction) {
			@Override
			public boolean execute(T param) {
				boolean result = super.execute(param);
				// A false result means another attempt may follow, so the action stays counted.
				if (result) {
					COUNT.decrement();
				}
				return result;
			}

			@Override
			public void onFail() {
				// Runs the action's own onFail through the fail wrapper, so the count drops even
				// if onFail throws.
				countWarp(retryScheduleAction::onFail).fail();
			}
		};
	}

	private RetryScheduleFail countWarp(RetryScheduleFail retryScheduleFail) {
		return () -> {
			try {
				retryScheduleFail.fail();
			} finally {
				COUNT.decrement();
			}
		};
	}

	private void checkAllowSubmitNewAction() {
		// Strictly greater: with maxAction 6, a submit that sees 6 running passes and one that
		// sees 7 throws.
		if (this.maxAction < this.COUNT.intValue()) {
			throw new RuntimeException("已经超过配置所允许的最大并行Action数量");
		}
	}

}
