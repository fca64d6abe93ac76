/*
 * One attempt of retried work; true means success, false means failure.
 */
package com.selmeto.async.function;

@FunctionalInterface
public interface RetryScheduleAction {
    boolean execute();
}
