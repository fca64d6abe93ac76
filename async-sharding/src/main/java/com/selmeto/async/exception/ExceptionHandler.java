package com.selmeto.async.exception;

/**
 * 异常处理器
 *
 */
@FunctionalInterface
public interface ExceptionHandler<R> {

    /**
     * 处理当前数据
     *
     * @param item 出错的数据
     * @param e    异常信息
     */
    void onException(R item, Exception e);
}
