/*
 * Serializable record of one retry task as the log services store it: id, JSON parameter, retry
 * periods, retry count, next due time, status and client, with plain getters and setters.
 */
package com.selmeto.async.log;

import java.io.Serializable;
import java.util.List;

public class LogDo implements Serializable {

    /**
     * Statuses kept in the status field as lowercase strings. The stores compare them ignoring
     * case, and SUCCESS or FAIL marks a finished task.
     */
    public enum Stat{
        PENDING("pending"),
        SUCCESS("success"),
        FAIL("fail");

        String stat;

        Stat(String stat) {
            this.stat = stat;
        }

        public String getStat() {
            return stat;
        }
    }

    private String id;

    private String taskName;

    private String paramType;

    /**
     * Parameter serialized to JSON. It stays null, together with paramType, when the action's
     * parameter was null.
     */
    private String param;

    /**
     * Seconds to wait before each retry. Entry retryCnt - 1 gives the delay after the retryCnt-th
     * failure, so the list size caps the number of retries.
     */
    private List<Integer> freePeriods;

    /**
     * Local time of the first submission, as yyyy-MM-dd HH:mm:ss text.
     */
    private String firstSubmitDate;

    /**
     * 0 on first submit and raised by one on each failed execution. A task counts as unfinished
     * while this is below the freePeriods size.
     */
    private Integer retryCnt;

    /**
     * Epoch milliseconds when the task is next due, or -1 once it has succeeded or finally failed.
     */
    private long nextRetryTime;

    /**
     * @see Stat
     */
    private String status;

    /**
     * Set from IpAndProcessIdUtils.getLocalAddressAndPid on first submit and again on each
     * resubmit.
     */
    private String client;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Integer> getFreePeriods() {
        return freePeriods;
    }

    public void setFreePeriods(List<Integer> freePeriods) {
        this.freePeriods = freePeriods;
    }

    public String getFirstSubmitDate() {
        return firstSubmitDate;
    }

    public void setFirstSubmitDate(String firstSubmitDate) {
        this.firstSubmitDate = firstSubmitDate;
    }

    public Integer getRetryCnt() {
        return retryCnt;
    }

    public void setRetryCnt(Integer retryCnt) {
        this.retryCnt = retryCnt;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public long getNextRetryTime() {
        return nextRetryTime;
    }

    public void setNextRetryTime(long nextRetryTime) {
        this.nextRetryTime = nextRetryTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return "LogEntity{" +
                "id='" + id + '\'' +
                ", taskName='" + taskName + '\'' +
                ", paramType='" + paramType + '\'' +
                ", param='" + param + '\'' +
                ", freePeriods=" + freePeriods +
                ", firstSubmitDate='" + firstSubmitDate + '\'' +
                ", retryCnt=" + retryCnt +
                ", nextRetryTime=" + nextRetryTime +
                ", status='" + status + '\'' +
                ", client='" + client + '\'' +
                '}';
    }
}
