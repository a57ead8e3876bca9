/*
 * Plain mutable bean for one resource row of a daily usage task: nine nullable fields with getters
 * and setters and a toString, with no checks and no derived values.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 日用量任务下的资源
 */
public class DailyUsageResource implements Serializable {

    private Long id;

    /** 所属日用量任务 id */
    private Long dailyUsageTaskIdentity;

    /**
     * Held as a String, unlike the Long row ids, and toString prints it inside single quotes.
     */
    private String resourceId;

    /**
     * A java.util.Date carries a time of day as well, and nothing here truncates it to a whole
     * day.
     */
    private Date useDate;

    /**
     * Integer flag with no default, so a newly built object holds null, not 0, until the setter
     * runs.
     */
    private Integer isDataPulled;

    /**
     * Boxed count that is also null until set; unboxing it while still null throws
     * NullPointerException.
     */
    private Integer pullTimes;

    /**
     * Kept as an Integer like isDataPulled; no allowed values are enforced here.
     */
    private Integer isLogicalDeleted;

    /**
     * Neither timestamp is filled in by this class; both stay null until their setters are called.
     */
    private Date createTime;

    private Date updateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDailyUsageTaskIdentity() {
        return dailyUsageTaskIdentity;
    }

    public void setDailyUsageTaskIdentity(Long dailyUsageTaskIdentity) {
        this.dailyUsageTaskIdentity = dailyUsageTaskIdentity;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public Date getUseDate() {
        return useDate;
    }

    public void setUseDate(Date useDate) {
        this.useDate = useDate;
    }

    public Integer getIsDataPulled() {
        return isDataPulled;
    }

    public void setIsDataPulled(Integer isDataPulled) {
        this.isDataPulled = isDataPulled;
    }

    public Integer getPullTimes() {
        return pullTimes;
    }

    public void setPullTimes(Integer pullTimes) {
        this.pullTimes = pullTimes;
    }

    public Integer getIsLogicalDeleted() {
        return isLogicalDeleted;
    }

    public void setIsLogicalDeleted(Integer isLogicalDeleted) {
        this.isLogicalDeleted = isLogicalDeleted;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Dates print through Date.toString and a null field prints as the word null, so this text
        // suits logs but not parsing.
        return "DailyUsageResource{" +
                "id=" + id +
                ", dailyUsageTaskIdentity=" + dailyUsageTaskIdentity +
                ", resourceId='" + resourceId + '\'' +
                ", useDate=" + useDate +
                ", isDataPulled=" + isDataPulled +
                ", pullTimes=" + pullTimes +
                ", isLogicalDeleted=" + isLogicalDeleted +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                '}';
    }
}
