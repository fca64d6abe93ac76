/*
 * Spring component that copies the StringRedisTemplate bean into a static field when the bean
 * factory is set, so static code such as LoggerManager and RedisScheduleServiceImpl can reach it.
 */
package com.selmeto.async.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RetrySchedulerConfig implements BeanFactoryAware {

    private static StringRedisTemplate stringRedisTemplate;


    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        RetrySchedulerConfig.stringRedisTemplate = beanFactory.getBean(StringRedisTemplate.class);
    }

    /**
     * Returns null if read before Spring has called setBeanFactory.
     */
    public static StringRedisTemplate getStringRedisTemplate() {
        return stringRedisTemplate;
    }
}
