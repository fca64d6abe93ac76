/*
 * Runnable base that keeps its source element so failures can report it.
 */
package com.selmeto.async.thread;

public abstract class ShardingRunnable implements Runnable {

    private final Object data;

    public ShardingRunnable(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
