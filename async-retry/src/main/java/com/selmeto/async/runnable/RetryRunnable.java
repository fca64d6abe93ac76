/*
 * Runs one retryable action as a Callable that returns success, and keeps the retry delays with a
 * cursor that a scheduler moves by calling hasNext and then next after each failed attempt.
 */
package com.selmeto.async.runnable;

import com.selmeto.async.function.RetryScheduleAction;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RetryRunnable<T> implements Callable<Boolean> {

	private final RetryScheduleAction<T> action;

	private int[] periods;

	private AtomicInteger index = new AtomicInteger(0);

	private TimeUnit timeUnit;

	public RetryRunnable(RetryScheduleAction<T> action, TimeUnit timeUnit, int... periods) {
		this.action = action;
		this.periods = periods;
		this.timeUnit = timeUnit;
	}

	public boolean hasNext() {
		// Increments before comparing, so each call uses up one slot: periods {2, 10} gives true,
		// true, then false, and an empty array gives false at once.
		return this.index.incrementAndGet() <= this.periods.length;
	}

	public int next() {
		// Valid only after a true hasNext, since it reads the slot that call reached.
		return this.periods[this.index.get() - 1];
	}

	@Override
	public Boolean call() {
		try {
			// Any Throwable counts as a failed attempt instead of reaching the executor.
			return action.execute(this.action.getParam());
		} catch (Throwable ignored) {
		}
		return false;
	}

	public RetryScheduleAction<T> getAction() {
		return action;
	}

	public int[] getPeriods() {
		return periods;
	}

	public void setPeriods(int[] periods) {
		this.periods = periods;
	}

	public AtomicInteger getIndex() {
		return index;
	}

	public void setIndex(AtomicInteger index) {
		this.index = index;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}
}
