/*
 * Single-method functional contract that consumes one T argument and returns nothing.
 */
package com.selmeto.async.interceptor;

/**
 * 异步方法执行器
 *
 */
@FunctionalInterface
public interface AsyncRunnableAction<T> {

    /**
     * Results can only leave through side effects on the argument or elsewhere.
     */
    void action(T t);

}
