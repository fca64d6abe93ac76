package com.selmeto.async.service;

import com.selmeto.async.function.RetryScheduleAction;

import java.util.concurrent.TimeUnit;

/**
 * Both overloads take retry periods as varargs; the first reads them in seconds, the second in the
 * given TimeUnit.
 */
public interface RetrySchedulerService {

	/**
	 * 提交一个异步任务（默认时间单位为秒）
	 *
	 * @param retrySubmitId 任务提交Id
	 * @param action        异步任务
	 * @param periods       重试间隔
	 * @param <T>           任务入参类型
	 */
	<T> void retrySubmit(String retrySubmitId, RetryScheduleAction<T> action, int... periods);

	/**
	 * 提交一个异步任务，自定义重试间隔的时间单位
	 *
	 * @param retrySubmitId 任务提交Id
	 * @param action        异步任务
	 * @param timeUnit      重试间隔的时间单位
	 * @param periods       重试间隔
	 * @param <T>           任务入参类型
	 */
	<T> void retrySubmit(String retrySubmitId, RetryScheduleAction<T> action, TimeUnit timeUnit, int... periods);
}
