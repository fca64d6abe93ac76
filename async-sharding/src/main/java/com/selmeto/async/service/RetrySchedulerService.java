/*
 * Contract for submitting an action with its failure callback and the delays between retries,
 * optionally with the delays' time unit.
 */
package com.selmeto.async.service;

import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.function.RetryScheduleFail;

import java.util.concurrent.TimeUnit;

public interface RetrySchedulerService {
    <T> void retrySubmit(RetryScheduleAction action, RetryScheduleFail retryScheduleFail, int... periods);

    <T> void retrySubmit(RetryScheduleAction action, RetryScheduleFail retryScheduleFail, TimeUnit timeUnit, int... periods);
}
