/*
 * Wraps a retry action, given its periods, into a replacement action.
 */
package com.selmeto.async.action;

import com.selmeto.async.function.RetryScheduleAction;

public interface RetryActionWarp {
    RetryScheduleAction warp(RetryScheduleAction action,int... periods);
}
