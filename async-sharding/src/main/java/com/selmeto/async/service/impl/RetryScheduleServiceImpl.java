/*
 * Front service that decorates each submitted action and failure callback, then hands them to
 * SimpRetryScheduleServiceImpl. Wrappers from the shared static list are applied in list order, so
 * the last one ends up outermost. A LongAdder goes up once per submission and goes down in
 * wrappers around each completed action run and each failure callback.
 */
package com.selmeto.async.service.impl;

import com.selmeto.async.action.RetryActionWarp;
import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.function.RetryScheduleFail;
import com.selmeto.async.service.RetrySchedulerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

public class RetryScheduleServiceImpl implements RetrySchedulerService {

    private static List<RetryActionWarp> actionWarps = new ArrayList<>();

    private final RetrySchedulerService delegate;
    private final int maxAction;
    private final LongAdder COUNT = new LongAdder();


    public RetryScheduleServiceImpl(ExecutorService executorService,int maxAction) {
        this.maxAction = maxAction;
        this.delegate = new SimpRetryScheduleServiceImpl(executorService);
    }

    @Override
    public void retrySubmit(RetryScheduleAction action, RetryScheduleFail retryScheduleFail, int... periods) {
        // Without a unit, the periods are taken as seconds.
        retrySubmit(action,retryScheduleFail,TimeUnit.SECONDS,periods);
    }

    @Override
    public void retrySubmit(RetryScheduleAction retryScheduleAction, RetryScheduleFail retryScheduleFail, TimeUnit timeUnit, int... periods) {
        for (RetryActionWarp actionWarp : actionWarps) {
            retryScheduleAction = actionWarp.warp(retryScheduleAction,periods);
        }

        COUNT.increment();
        retryScheduleAction = countWarp(retryScheduleAction);
        retryScheduleFail = countWarp(retryScheduleFail);
        delegate.retrySubmit(retryScheduleAction,retryScheduleFail,timeUnit,periods);
    }

    private RetryScheduleAction countWarp(RetryScheduleAction retryScheduleAction){
        return () -> {
            // The decrement only happens when execute returns. If it throws, the count stays
            // unchanged and RetryRunnable reports false.
            boolean s = retryScheduleAction.execute();
            COUNT.decrement();
            return s;
        };
    }


    private RetryScheduleFail countWarp(RetryScheduleFail retryScheduleFail){
        return () -> {
            // The finally keeps the decrement even when the callback throws.
            try {
                retryScheduleFail.fail();
            }finally {
                COUNT.decrement();
            }
        };
    }
}
