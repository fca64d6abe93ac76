/*
 * Integration test that runs only when redis.port is numeric. It wires Spring to a local Redis and
 * checks that a retry task's log lives there while the task retries and is deleted once it
 * succeeds. The task fails its first run and blocks its second on a future, so the test can
 * inspect Redis mid-retry before completing the future with true.
 */
package com.selmeto.async.log.impl;

import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.log.LogDo;
import com.selmeto.async.log.LoggerManager;
import com.selmeto.async.log.RetryScheduleLogService;
import com.selmeto.async.scheduler.RetryScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The regex needs one or more digits, so an unset or non-numeric property disables the whole
 * class.
 */
@EnabledIfSystemProperty(named = "redis.port", matches = "\\d+")
class RedisScheduleServiceImplTest {

    @Test
    void keepsTheRetryingTaskInRedisUntilItSucceeds() throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(JedisConnectionFactory.class, () -> new JedisConnectionFactory(
                new RedisStandaloneConfiguration("localhost", Integer.getInteger("redis.port"))));
        context.registerBean(StringRedisTemplate.class, () -> new StringRedisTemplate(context.getBean(JedisConnectionFactory.class)));
        // Scanning the config package with the template registered is what makes LoggerManager
        // hand out RedisScheduleServiceImpl, as asserted below.
        context.scan("com.selmeto.async.config");
        context.refresh();
        StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
        // nanoTime makes the id unique per run, so entries left in the same Redis by earlier runs
        // cannot satisfy or spoil the checks.
        String id = "redis-" + System.nanoTime();
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch secondRunStarted = new CountDownLatch(1);
        CompletableFuture<Boolean> secondRunResult = new CompletableFuture<>();
        RetryScheduler.createScheduleService().retrySubmit(id, new RetryScheduleAction<Integer>() {
            @Override
            public String getParamType() {
                return Integer.class.getName();
            }

            @Override
            public Integer getParam() {
                return 42;
            }

            @Override
            public boolean execute(Integer param) {
                // Only the first run fails; every later run reports the outcome of the blocked
                // future.
                if (runs.incrementAndGet() == 1) {
                    return false;
                }
                // Counted down before blocking, so the main thread checks Redis while this run is
                // still in flight and the log still reads pending.
                secondRunStarted.countDown();
                return secondRunResult.join();
            }

            @Override
            public void onFail() {
            }
        }, TimeUnit.MILLISECONDS, 50, 50);

        assertTrue(secondRunStarted.await(5, TimeUnit.SECONDS));
        RetryScheduleLogService logger = LoggerManager.getLogger();
        assertInstanceOf(RedisScheduleServiceImpl.class, logger);
        assertTrue(redis.opsForHash().hasKey("free_schedule_log", id));
        assertNotNull(redis.opsForZSet().score("free_schedule_scope", id));
        LogDo log = logger.findLog(id);
        assertEquals("pending", log.getStatus());
        // One run has failed so far, so the retry count reads 1 while the second run is blocked.
        assertEquals(1, log.getRetryCnt());
        // Jackson writes the Integer 42 as the bare text 42.
        assertEquals("42", log.getParam());
        List<String> notFinished = new ArrayList<>();
        logger.loadNotFinishTask().forEachRemaining(entry -> notFinished.add(entry.getId()));
        assertTrue(notFinished.contains(id));

        secondRunResult.complete(true);
        // Polls up to 100 times at 20 ms, about two seconds, because the cleanup after success
        // happens asynchronously.
        for (int i = 0; i < 100 && redis.opsForHash().hasKey("free_schedule_log", id); i++) {
            Thread.sleep(20);
        }
        assertFalse(redis.opsForHash().hasKey("free_schedule_log", id));
        assertNull(redis.opsForZSet().score("free_schedule_scope", id));
        context.close();
    }
}
