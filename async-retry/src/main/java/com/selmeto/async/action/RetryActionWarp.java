/*
 * Wraps a retry action, keyed by a submit id and its retry periods, to add extra behaviour.
 */
package com.selmeto.async.action;

import com.selmeto.async.function.RetryScheduleAction;

public interface RetryActionWarp {
    <T> RetryScheduleAction<T> warpAction(String retrySubmitId, RetryScheduleAction<T> action, int... periods);
}
