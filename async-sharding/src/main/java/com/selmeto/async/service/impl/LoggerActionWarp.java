/*
 * Decorator that logs before and after each run of the wrapped action, including its boolean
 * result. The periods are not used, and an exception from the action skips the second log line.
 */
package com.selmeto.async.service.impl;

import com.selmeto.async.action.RetryActionWarp;
import com.selmeto.async.function.RetryScheduleAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerActionWarp implements RetryActionWarp {
    private static final Logger log = LoggerFactory.getLogger(LoggerActionWarp.class);

    @Override
    public RetryScheduleAction warp(RetryScheduleAction action,int... periods) {
        return () -> {
            log.info("执行开始！！！！");
            Boolean resultBool = action.execute();
            log.info("执行结束！！！！结果为 ： {}",resultBool);
            return resultBool;
        };
    }
}
