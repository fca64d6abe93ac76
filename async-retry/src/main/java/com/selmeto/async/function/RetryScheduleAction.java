/*
 * A retryable task: it supplies its parameter, runs it returning success or failure, and handles
 * final failure.
 */
package com.selmeto.async.function;

public interface RetryScheduleAction<T> {

    default String getTaskName(){
        return this.getClass().getName();
    }

    /**
     * AbstractScheduleLog calls this only when getParam is non-null, so actions without a
     * parameter need not override it.
     */
    default String getParamType(){
        throw new UnsupportedOperationException("请通过继承ScheduleAction类使用Action");
    }

    T getParam();

    boolean execute(T param);

    void onFail();

}
