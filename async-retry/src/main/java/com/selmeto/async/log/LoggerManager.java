/*
 * Picks the one log service used by the whole process, once, at class initialisation through
 * SpiLoader. It passes RedisScheduleServiceImpl as the default class and repeats the lookup with
 * MemoryScheduleServiceImpl when no StringRedisTemplate has been captured.
 */
package com.selmeto.async.log;

import com.selmeto.async.config.RetrySchedulerConfig;
import com.selmeto.async.log.impl.MemoryScheduleServiceImpl;
import com.selmeto.async.log.impl.RedisScheduleServiceImpl;
import com.selmeto.async.util.spi.SpiLoader;

public class LoggerManager {

    private static RetryScheduleLogService logger;

    static {
        logger = SpiLoader.loadFirstNotDefaultService(Thread.currentThread().getContextClassLoader(), RetryScheduleLogService.class, RedisScheduleServiceImpl.class);
        // The template exists only after Spring has run RetrySchedulerConfig.setBeanFactory, so if
        // this class is touched earlier it keeps the memory lookup.
        if (RetrySchedulerConfig.getStringRedisTemplate() == null) {
            logger = SpiLoader.loadFirstNotDefaultService(Thread.currentThread().getContextClassLoader(), RetryScheduleLogService.class, MemoryScheduleServiceImpl.class);
        }
    }

    public static RetryScheduleLogService getLogger() {
        return logger;
    }
}
