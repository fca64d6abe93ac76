/*
 * Keeps task records in a static concurrent map keyed by id, shared by every instance and lost
 * when the process ends. Finished records are removed on update, and loadNotFinishTask walks the
 * map lazily.
 */
package com.selmeto.async.log.impl;

import com.selmeto.async.log.LogDo;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MemoryScheduleServiceImpl extends AbstractScheduleLog {

    private static final ConcurrentMap<Object, LogDo> LOG_ENTITY_CONCURRENT_MAP = new ConcurrentHashMap<>();

    @Override
    protected void doSave(LogDo entity) {
        LOG_ENTITY_CONCURRENT_MAP.put(entity.getId(), entity);
    }

    @Override
    protected LogDo doQuery(String id) {
        return LOG_ENTITY_CONCURRENT_MAP.get(id);
    }

    @Override
    protected void doUpdate(LogDo entity) {
        if (LogDo.Stat.SUCCESS.getStat().equalsIgnoreCase(entity.getStatus()) || LogDo.Stat.FAIL.getStat().equalsIgnoreCase(entity.getStatus())) {
            LOG_ENTITY_CONCURRENT_MAP.remove(entity.getId());
        } else {
            // replace writes only an id that is still present, so an update after removal does not
            // bring a record back.
            LOG_ENTITY_CONCURRENT_MAP.replace(entity.getId(), entity);
        }
    }

    @Override
    public Iterator<LogDo> loadNotFinishTask() {
        Iterator<LogDo> log = LOG_ENTITY_CONCURRENT_MAP.values().iterator();
        return new Iterator<LogDo>() {

            LogDo nextLog;

            @Override
            public boolean hasNext() {
                // hasNext moves the map iterator past records whose retry count has reached the
                // number of periods, and caches the first unfinished one for next to return.
                while (log.hasNext()) {
                    LogDo entity = log.next();
                    if (entity.getRetryCnt() < entity.getFreePeriods().size()) {
                        nextLog = entity;
                        return true;
                    } else {
                        nextLog = null;
                    }
                }
                return false;
            }

            @Override
            public LogDo next() {
                return nextLog;
            }

            @Override
            public void remove() {
                log.remove();
            }
        };
    }
}
