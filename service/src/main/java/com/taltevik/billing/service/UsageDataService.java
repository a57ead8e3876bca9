/*
 * Declares operations over three usage record types: DailyUsageTask, DailyUsageResource and
 * DailyUsageData. Some methods take a date span and return tasks or resources. Others take a list
 * or a single record of one type and produce a record of another type or a boolean result.
 * getUnPulledDailyUsageDataResource also takes an int flag alongside its dates.
 */
package com.taltevik.billing.service;

import com.taltevik.billing.domain.DailyUsageData;
import com.taltevik.billing.domain.DailyUsageResource;
import com.taltevik.billing.domain.DailyUsageTask;

import java.util.Date;
import java.util.List;

public interface UsageDataService {

    public DailyUsageTask getLastDailyUsageTask();

    public List<DailyUsageTask> getDailyUsageTaskBetweenDateSpan(Date beginDate, Date endDate);

    public boolean genereateDailyUsageTask(Date begDate, Date endDate);

    public boolean generateDailyUsageResourceByTasks(List<DailyUsageTask> tasks);

    public boolean generateSingleDailyUsageResource(DailyUsageTask task);

    public List<DailyUsageResource> getDailyUsageResourceBetweenDates(Date beginDate, Date endDate);

    public void pullDailyUsageData(List<DailyUsageResource> dailyUsageResources);

    public DailyUsageData generateSingleDailyUsageData(DailyUsageResource dailyUsageResource);

    public List<DailyUsageResource> getUnPulledDailyUsageDataResource(Date beginDate, Date endDate,int isDataPulled);

    public boolean generateBillForSingleUsageData(DailyUsageData dailyUsageData);
}
