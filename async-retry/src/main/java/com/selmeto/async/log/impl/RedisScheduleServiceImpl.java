/*
 * Stores task records in Redis under two keys: a hash from id to the record's JSON, and a sorted
 * set of ids scored by nextRetryTime. Saves rewrite both, finished records are deleted from both,
 * and loadNotFinishTask reads ids in due-time order.
 */
package com.selmeto.async.log.impl;

import com.selmeto.async.config.RetrySchedulerConfig;
import com.selmeto.async.log.LogDo;
import com.selmeto.common.json.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.ObjectUtils;

public class RedisScheduleServiceImpl extends AbstractScheduleLog {

    private static final String CACHE_KEY = "free_schedule_log";

    private static final String CACHE_KEY_SCOPE = "free_schedule_scope";

    /**
     * Read when this class initialises, so RetrySchedulerConfig.setBeanFactory must have run by
     * then.
     */
    private static final StringRedisTemplate STRING_REDIS_TEMPLATE = RetrySchedulerConfig.getStringRedisTemplate();

    @Override
    protected void doSave(LogDo logDo) {
        // Clearing both entries first lets a save also act as an update, moving the score to the
        // new due time.
        doDelete(logDo.getId());
        STRING_REDIS_TEMPLATE.opsForZSet().add(CACHE_KEY_SCOPE, logDo.getId(), logDo.getNextRetryTime());
        STRING_REDIS_TEMPLATE.opsForHash().put(CACHE_KEY, logDo.getId(), JsonUtils.toJsonString(logDo));
    }

    @Override
    protected LogDo doQuery(String id) {
        Object json = STRING_REDIS_TEMPLATE.opsForHash().get(CACHE_KEY, id);
        // An absent or empty hash value gives null, which the lifecycle methods treat as no
        // record.
        if (!ObjectUtils.isEmpty(json)) {
            return JsonUtils.fromJson((String) json, LogDo.class);
        }
        return null;
    }

    @Override
    protected void doUpdate(LogDo entity) {
        if (LogDo.Stat.SUCCESS.getStat().equalsIgnoreCase(entity.getStatus()) || LogDo.Stat.FAIL.getStat().equalsIgnoreCase(entity.getStatus())) {
            doDelete(entity.getId());
        } else {
            doSave(entity);
        }
    }

    private void doDelete(String id) {
        STRING_REDIS_TEMPLATE.opsForZSet().remove(CACHE_KEY_SCOPE, id);
        STRING_REDIS_TEMPLATE.opsForHash().delete(CACHE_KEY, id);
    }

    @Override
    public Iterator<LogDo> loadNotFinishTask() {
        List<LogDo> logs = new ArrayList<>();
        // Range 0 to -1 returns every id, lowest score first. Ids with no hash entry, or whose
        // count has used up its periods, are skipped.
        for (String id : STRING_REDIS_TEMPLATE.opsForZSet().range(CACHE_KEY_SCOPE, 0, -1)) {
            LogDo entity = doQuery(id);
            if (entity != null && entity.getRetryCnt() < entity.getFreePeriods().size()) {
                logs.add(entity);
            }
        }
        return logs.iterator();
    }
}
