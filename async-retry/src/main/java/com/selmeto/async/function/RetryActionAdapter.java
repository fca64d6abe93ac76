/*
 * Base decorator that forwards each method of RetryScheduleAction to a wrapped action, so
 * subclasses override only the calls they want to extend.
 */
package com.selmeto.async.function;

public abstract class RetryActionAdapter<T> implements RetryScheduleAction<T> {

    private RetryScheduleAction<T> action;

    public RetryActionAdapter(RetryScheduleAction<T> action) {
        this.action = action;
    }

    @Override
    public String getParamType() {
        return action.getParamType();
    }

    @Override
    public T getParam() {
        return action.getParam();
    }

    /**
     * Delegated so the name stays the wrapped action's class, not the adapter subclass's.
     */
    @Override
    public String getTaskName() {
        return action.getTaskName();
    }

    @Override
    public boolean execute(T param) {
        return action.execute(param);
    }

    @Override
    public void onFail() {
        action.onFail();
    }

}
