/*
 * Action that AsyncShardingHandle applies to each element it processes.
 */
package com.selmeto.async.function;

/**
 * lambda 异步行为
 *
 */
@FunctionalInterface
public interface AsyncRunnableAction<T> {

    void action(T item);

}
