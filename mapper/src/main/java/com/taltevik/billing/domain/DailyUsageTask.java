/*
 * Bean for one daily usage task: a use date, a resource count and a flag for whether its resource
 * rows exist. DailyUsageResource rows refer back to it through dailyUsageTaskIdentity.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 日用量任务，每天一条
 */
public class DailyUsageTask implements Serializable {

    /**
     * The value that DailyUsageResource.dailyUsageTaskIdentity holds for the resources of this
     * task.
     */
    private Long id;

    /**
     * Includes a time of day; DailyUsageResource has its own useDate, and it is not copied from
     * this one here.
     */
    private Date useDate;

    /** 资源数 */
    private Integer totalCount;

    /** 资源是否已生成 */
    private Integer isResourceIdRecord;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getUseDate() {
        return useDate;
    }

    public void setUseDate(Date useDate) {
        this.useDate = useDate;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getIsResourceIdRecord() {
        return isResourceIdRecord;
    }

    public void setIsResourceIdRecord(Integer isResourceIdRecord) {
        this.isResourceIdRecord = isResourceIdRecord;
    }

    @Override
    public String toString() {
        return "DailyUsageTask{" +
                "id=" + id +
                ", useDate=" + useDate +
                ", totalCount=" + totalCount +
                ", isResourceIdRecord=" + isResourceIdRecord +
                '}';
    }
}
