/*
 * Demo that starts a Spring context, adding local Redis beans and the config scan only when
 * redis.port is set. It submits two retry tasks and prints order-1's log until both end, then
 * shards a five-item list with an MDC trace id. The latch of two falls once when order-1 succeeds
 * and once from onFail of order-2, which always throws.
 */
package com.selmeto.async.example;

import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.handle.AsyncShardingHandle;
import com.selmeto.async.log.LoggerManager;
import com.selmeto.async.scheduler.RetryScheduler;
import com.selmeto.async.service.RetrySchedulerService;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.MDC;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 调用方示例：两个重试任务及其日志，再带 MDC 分片执行；给出 -Dredis.port 时任务日志写入该端口的 Redis
 */
public class RetryExample {

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Integer.getInteger gives null when the property is unset or not a number, so in that
        // case no Redis beans are added.
        Integer redisPort = Integer.getInteger("redis.port");
        if (redisPort != null) {
            context.registerBean(JedisConnectionFactory.class, () -> new JedisConnectionFactory(
                    new RedisStandaloneConfiguration("localhost", redisPort)));
            context.registerBean(StringRedisTemplate.class, () -> new StringRedisTemplate(context.getBean(JedisConnectionFactory.class)));
            // The Redis test expects this scan plus a StringRedisTemplate to make LoggerManager
            // use the Redis-backed store; without them the memory store is used.
            context.scan("com.selmeto.async.config");
        }
        context.refresh();
        System.out.println("task log store: " + LoggerManager.getLogger().getClass().getSimpleName());

        RetrySchedulerService service = RetryScheduler.createScheduleService();
        CountDownLatch ended = new CountDownLatch(2);
        AtomicInteger runs = new AtomicInteger();
        // Runs 1 and 2 return false and run 3 returns true and counts the latch down; the three
        // 600 ms values leave room for that third run.
        service.retrySubmit("order-1", new ExampleAction("pay order 1", ended) {
            @Override
            public boolean execute(String param) {
                int run = runs.incrementAndGet();
                System.out.println("order-1 run " + run + " (" + param + "): " + (run == 3 ? "true" : "false"));
                if (run == 3) {
                    ended.countDown();
                }
                return run == 3;
            }
        }, TimeUnit.MILLISECONDS, 600, 600, 600);
        // Every run throws, so this task ends through onFail, which counts the latch down.
        service.retrySubmit("order-2", new ExampleAction("pay order 2", ended) {
            @Override
            public boolean execute(String param) {
                System.out.println("order-2 run (" + param + "): throws");
                throw new IllegalStateException("payment service down");
            }
        }, TimeUnit.MILLISECONDS, 200, 200);
        // Polls every 500 ms until both tasks end; once order-1 succeeds its log is removed and
        // prints as null.
        while (!ended.await(500, TimeUnit.MILLISECONDS)) {
            System.out.println("log of order-1: " + LoggerManager.getLogger().findLog("order-1"));
        }

        MDC.put("traceId", "trace-42");
        ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // MDC is set on the main thread, and each item prints the traceId its pool thread sees.
        // The null item is skipped, c's exception goes to the handler while the other items still
        // run, and executes returns once all items are done.
        new AsyncShardingHandle(pool).threadsNum(2)
                .exceptionHandler((item, e) -> System.out.println("handler: item " + item + " failed: " + e.getMessage()))
                .toRunnable(Arrays.asList("a", "b", null, "c", "d"), item -> {
                    System.out.println("item " + item + " on " + Thread.currentThread().getName() + " traceId=" + MDC.get("traceId"));
                    if ("c".equals(item)) {
                        throw new IllegalArgumentException("bad item");
                    }
                }).executes();
        // Pool threads are non-daemon by default, so shutdown lets the JVM exit.
        pool.shutdown();
        context.close();
    }

    abstract static class ExampleAction implements RetryScheduleAction<String> {

        private final String param;

        private final CountDownLatch ended;

        ExampleAction(String param, CountDownLatch ended) {
            this.param = param;
            this.ended = ended;
        }

        @Override
        public String getParamType() {
            return String.class.getName();
        }

        @Override
        public String getParam() {
            return param;
        }

        @Override
        public void onFail() {
            System.out.println(param + ": retries used up, onFail");
            ended.countDown();
        }
    }
}
