/*
 * Storage for retry task records: create one on first submit, update it on each retry, success or
 * final failure, look it up by id, and list unfinished tasks.
 */
package com.selmeto.async.log;

import com.selmeto.async.function.RetryScheduleAction;

import java.util.Iterator;

public interface RetryScheduleLogService {

    <T> void taskFirstSubmit(String id, RetryScheduleAction<T> action, int... freePeriods);

    /**
     * 任务尝试重新提交
     * <p>
     *
     * @param id
     */
    void taskRetrySubmit(String id);

    void taskTailFail(String id);

    void taskSuccess(String id);

    LogDo findLog(String id);

    Iterator<LogDo> loadNotFinishTask();
}
