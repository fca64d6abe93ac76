/*
 * Callback with one no-argument method, called when a task fails.
 */
package com.selmeto.async.function;

/**
 * 任务执行失败
 */
@FunctionalInterface
public interface RetryScheduleFail {

    void fail();

}
