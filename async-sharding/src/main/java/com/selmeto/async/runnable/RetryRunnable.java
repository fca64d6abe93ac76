/*
 * Holds one retryable task: the action, the failure callback, the retry delays and their time
 * unit. Each call runs the action once and turns any throwable into false, so the scheduler sees
 * it as an ordinary failure. A cursor over the delays moves forward in hasNext, and next then
 * reads the delay that hasNext just opened. Callers must call hasNext before next.
 */
package com.selmeto.async.runnable;

import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.function.RetryScheduleFail;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RetryRunnable implements Callable<Boolean> {
    private final RetryScheduleAction action;
    private final RetryScheduleFail retryScheduleFail;
    private int[] periods;

    private AtomicInteger index = new AtomicInteger(0);
    private TimeUnit timeUnit;

    public RetryRunnable(RetryScheduleAction action, RetryScheduleFail retryScheduleFail, TimeUnit timeUnit, int... periods) {
        this.action = action;
        this.retryScheduleFail = retryScheduleFail;
        this.periods = periods;
        this.timeUnit = timeUnit;
    }

    /**
     * Each call uses up one retry. With periods {1,5} it returns true, true, then false as the
     * index reaches 1, 2 and 3. An empty array gives false on the first call.
     */
    public boolean hasNext(){
        return index.incrementAndGet() <= periods.length;
    }

    public int next(){
        return periods[index.get() - 1];
    }

    @Override
    public Boolean call() {
        try {
            return action.execute();
        }catch (Throwable ignored){
            // 表示失败
            return false;
        }
    }

    public RetryScheduleAction getAction() {
        return action;
    }

    public RetryScheduleFail getFail() {
        return retryScheduleFail;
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
