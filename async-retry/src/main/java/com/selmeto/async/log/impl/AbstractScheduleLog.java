/*
 * Holds the record lifecycle that both stores share. Each call builds or reloads a LogDo, adjusts
 * its count, status and due time, logs it, then hands it to the subclass's doSave, doQuery or
 * doUpdate. Lifecycle calls for an id with no stored record return without doing anything.
 */
package com.selmeto.async.log.impl;

import com.selmeto.async.function.RetryScheduleAction;
import com.selmeto.async.log.LogDo;
import com.selmeto.async.log.RetryScheduleLogService;
import com.selmeto.async.util.IpAndProcessIdUtils;
import com.selmeto.async.util.RetryScheduleLogger;
import com.selmeto.common.json.JsonUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractScheduleLog implements RetryScheduleLogService {

    /**
     * Offset of the system zone, taken once when the class loads and used to turn local date-times
     * into epoch milliseconds.
     */
    private static final ZoneOffset ZONE_OFFSET = ZoneId.systemDefault().getRules().getOffset(Instant.now());

    @Override
    public <T> void taskFirstSubmit(String id, RetryScheduleAction<T> action, int... freePeriods) {
        LogDo entity = new LogDo();
        entity.setId(id);
        entity.setTaskName(action.getTaskName());
        // Param and paramType are filled only when there is a parameter, so getParamType, whose
        // default throws, is never called for actions without one.
        if (action.getParam() != null) {
            entity.setParamType(action.getParamType());
            entity.setParam(JsonUtils.toJsonString(action.getParam()));
        }
        List<Integer> periods = new ArrayList<>();
        for (int p : freePeriods) {
            periods.add(p);
        }
        LocalDateTime cur = LocalDateTime.now();
        entity.setFreePeriods(periods);
        entity.setFirstSubmitDate(cur.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        entity.setRetryCnt(0);
        entity.setStatus(LogDo.Stat.PENDING.getStat());
        // The first run is due at once, so nextRetryTime is set to now.
        entity.setNextRetryTime(cur.toInstant(ZONE_OFFSET).toEpochMilli());
        entity.setClient(IpAndProcessIdUtils.getLocalAddressAndPid());
        RetryScheduleLogger.info("RetryScheduleLogService task first submit = {}", entity);
        doSave(entity);
    }

    @Override
    public void taskRetrySubmit(String id) {
        LogDo entity = doQuery(id);
        if (entity == null) return;
        // A missing count is treated as 0.
        entity.setRetryCnt(entity.getRetryCnt() == null ? 1 : entity.getRetryCnt() + 1);
        LocalDateTime cur = LocalDateTime.now();
        entity.setStatus(LogDo.Stat.PENDING.getStat());
        // free 是按照间隔间时间配置的，重试次数从零开始需要减一
        int nextPeriodSeconds = entity.getFreePeriods().get(entity.getRetryCnt() - 1);
        entity.setNextRetryTime(cur.plusSeconds(nextPeriodSeconds).toInstant(ZONE_OFFSET).toEpochMilli());
        entity.setClient(IpAndProcessIdUtils.getLocalAddressAndPid());
        RetryScheduleLogger.info("任务重新提交：{}", entity);
        doUpdate(entity);
    }

    @Override
    public void taskTailFail(String id) {
        LogDo entity = doQuery(id);
        if (entity == null) return;
        entity.setStatus(LogDo.Stat.FAIL.getStat());
        // -1 marks the task as no longer scheduled. The stores drop records in a final status when
        // they are updated.
        entity.setNextRetryTime(-1);
        RetryScheduleLogger.warn("任务调度执行失败：{}", entity);
        doUpdate(entity);
    }

    @Override
    public void taskSuccess(String id) {
        LogDo entity = doQuery(id);
        if (entity == null) return;
        entity.setStatus(LogDo.Stat.SUCCESS.getStat());
        entity.setNextRetryTime(-1);
        RetryScheduleLogger.info("任务调度执行成功：{} ", entity);
        doUpdate(entity);
    }

    @Override
    public LogDo findLog(String id) {
        return doQuery(id);
    }

    protected abstract void doSave(LogDo entity);

    protected abstract LogDo doQuery(String id);

    protected abstract void doUpdate(LogDo entity);

}
