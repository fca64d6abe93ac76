/*
 * Wraps an action so each stage of its retry life is written to the log service that LoggerManager
 * picked. The first-submit record is saved at wrap time, a failed execute schedules the next
 * retry, a successful one closes the record, and onFail marks it failed.
 */
package com.selmeto.async.log;

import com.selmeto.async.action.RetryActionWarp;
import com.selmeto.async.function.RetryActionAdapter;
import com.selmeto.async.function.RetryScheduleAction;

public class LoggerActionWarp implements RetryActionWarp {
    @Override
    public <T> RetryScheduleAction<T> warpAction(String retrySubmitId, RetryScheduleAction<T> action, int... periods) {
        LoggerManager.getLogger().taskFirstSubmit(retrySubmitId, action, periods);
        return new RetryActionAdapter<T>(action) {
            @Override
            public boolean execute(T param) {
                boolean result = super.execute(param);
                if (!result) {
                    LoggerManager.getLogger().taskRetrySubmit(retrySubmitId);
                } else {
                    LoggerManager.getLogger().taskSuccess(retrySubmitId);
                }
                return result;
            }

            @Override
            public void onFail() {
                try {
                    // The handler runs first, and the finally block still marks the record failed
                    // if the handler throws.
                    action.onFail();
                }finally {
                    LoggerManager.getLogger().taskTailFail(retrySubmitId);
                }

            }
        };
    }
}
