/*
 * Runs a daily usage-billing pipeline in four stages that share state only through database rows.
 * One task row is created per calendar day. Each task is expanded into one resource row per usage
 * order, and the task is flagged with isResourceIdRecord=1. Each resource row then has its day's
 * outgoing-bytes usage pulled from a remote monitoring endpoint and saved as a data row with state
 * 1, and the resource is marked pulled. Finally each data row is billed and moved to state 2. A
 * stage only finds work once the stage before it has written these flags, so the methods must run
 * in that order.
 */
package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.DailyUsageData;
import com.taltevik.billing.domain.DailyUsageResource;
import com.taltevik.billing.domain.DailyUsageTask;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.AeConst;
import com.taltevik.billing.fs.HttpResult;
import com.taltevik.billing.fs.ReturnResponse;
import com.taltevik.billing.fs.UsageDataVo;
import com.taltevik.billing.fs.constant.ResponseCode;
import com.taltevik.billing.mapper.DailyUsageDataMapper;
import com.taltevik.billing.mapper.DailyUsageResourceMapper;
import com.taltevik.billing.mapper.DailyUsageTaskMapper;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.po.Discount;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UsageDataServiceImpl implements UsageDataService {

    /**
     * Shared by every method; each public method logs a begin and an end line and logs any caught
     * exception, so most failures surface only in the log.
     */
    private static Logger logger = LogManager.getLogger(UsageDataServiceImpl.class.getName());

    @Resource
    private DailyUsageTaskMapper dailyUsageTaskMapper;

    @Resource
    private DailyUsageResourceMapper dailyUsageResourceMapper;

    @Resource
    private DailyUsageDataMapper dailyUsageDataMapper;

    //获取资源用量接口的url
    @Value("${prop.monitor.data.url}")
    private String monitor_data_url;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private HttpClientService httpClientService;

    /**
     * Supplies the latest AE state for a resource up to a time limit, which decides both which
     * resources are skipped and how each day's time span is cut.
     */
    @Resource
    private OrderService orderService;

    /**
     * Used only in the final stage, to look up a discount and to write the bill for one usage
     * record.
     */
    @Resource
    private BillService billService;


    /**
     * 获取最新的，日用量任务的日用量记录时间
     *
     * @return
     */
    @Override
    public DailyUsageTask getLastDailyUsageTask() {
        // Any mapper exception is swallowed, so a null result means either that no task exists or
        // that the query failed.
        logger.info("getLastDailyUsageTask-begin.");
        DailyUsageTask result = null;

        try {
            result = dailyUsageTaskMapper.selectNewestTask();
        } catch (Exception e) {
            logger.error("getLastDailyUsageTask - error", e);
            result = null;
        }
        logger.info("getLastDailyUsageTask - end, result:{}", result);
        return result;
    }

    /**
     * 获取某个日期区间内的用量任务列表
     *
     * @param startDate 开始日期
     * @param endDate   结束
     * @return 某个日期区间内的用量任务列表
     */
    @Override
    public List<DailyUsageTask> getDailyUsageTaskBetweenDateSpan(Date startDate, Date endDate) {
        logger.info("getDailyUsageTaskBetweenDateSpan - begin, startDate:{}, endDate:{} ", startDate, endDate);
        List<DailyUsageTask> result = null;
        try {
            // Both bounds are reduced to yyyy-MM-dd, so the time of day in either argument has no
            // effect on which tasks match.
            Map<String, Object> params = new HashedMap();
            params.put("startDate", DateFormatUtils.format(startDate, "yyyy-MM-dd"));
            params.put("endDate", DateFormatUtils.format(endDate, "yyyy-MM-dd"));
            result = dailyUsageTaskMapper.selectListByParameters(params);
        } catch (Exception e) {
            logger.error("getDailyUsageTaskBetweenDateSpan - error", e);
            // Unlike the empty list the mapper may return, null here signals a failure, including
            // a failure while formatting the dates.
            return null;
        }
        logger.info("getDailyUsageTaskBetweenDateSpan - end, result:{}", result);
        return result;
    }

    /**
     * 生成某个日期区间内的日用量任务，按天生成
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return 日用量任务是否成功创建
     */
    @Override
    @Transactional
    public boolean genereateDailyUsageTask(Date startDate, Date endDate) {
        logger.info("genereateDailyUsageTask- begin, startDate:{}, endDate:{} ", startDate, endDate);
        boolean result = false;
        try {
            // Rejecting null here keeps the DateTime constructor from silently treating null as
            // the current time.
            if (startDate == null || endDate == null) {
                logger.error("genereateDailyUsageTask - warn, startDate or endDate can't be bull!");
                return false;
            }
            DateTime startTime = new DateTime(startDate);
            DateTime endTime = new DateTime(endDate);
            if (startTime.isAfter(endTime)) {
                logger.error("genereateDailyUsageTask -error. startDate is after endDate!");
                return false;
            }

            // Loads the tasks already stored for the span so that the method is repeatable: a day
            // that already has a task is never inserted twice.
            Map<String, Object> params = new HashedMap();
            params.put("startDate", DateFormatUtils.format(startDate, "yyyy-MM-dd"));
            params.put("endDate", DateFormatUtils.format(endDate, "yyyy-MM-dd"));
            List<DailyUsageTask> dailyUsageTasks = dailyUsageTaskMapper.selectListByParameters(params);
            // Keyed by day string; if several stored tasks share a day, only the first one
            // returned is kept, which is enough for the presence check below.
            Map<String, DailyUsageTask> dailyUsageTaskMap = new HashedMap();
            for (DailyUsageTask dailyUsageTask : dailyUsageTasks) {
                String dateStr = DateFormatUtils.format(dailyUsageTask.getUseDate(), "yyyy-MM-dd");
                if (!dailyUsageTaskMap.containsKey(dateStr)) {
                    dailyUsageTaskMap.put(dateStr, dailyUsageTask);
                }
            }
            List<DailyUsageTask> dailyUsageTasksToBeAdded = new ArrayList<>();
            // Steps one day at a time while keeping startDate's time of day, and stops at the last
            // step that is not after endDate. For example, with three days requested where only
            // the middle day exists, the first and third days are queued.
            for (DateTime dt = startTime; !dt.isAfter(endTime); dt = dt.plusDays(1)) {
                if (dailyUsageTaskMap == null || !dailyUsageTaskMap.containsKey(DateFormatUtils.format(dt.toDate(), "yyyy-MM-dd"))) {
                    DailyUsageTask newDailyUsageTask = new DailyUsageTask();
                    newDailyUsageTask.setUseDate(dt.toDate());
                    // New tasks start with a count of 0 and an unrecorded flag;
                    // generateSingleDailyUsageResource fills in both later.
                    newDailyUsageTask.setTotalCount(0);
                    newDailyUsageTask.setIsResourceIdRecord(0);
                    dailyUsageTasksToBeAdded.add(newDailyUsageTask);
                }
            }
            // Returns true when nothing was missing, so callers cannot tell "already present" from
            // "inserted".
            if (dailyUsageTasksToBeAdded.size() == 0) {
                logger.info("genereateDailyUsageTask - info, dailyTasks in time span exist");
                return true;
            }
            dailyUsageTaskMapper.batchInsert(dailyUsageTasksToBeAdded);
            result = true;
        } catch (Exception e) {
            logger.error("genereateDailyUsageTask - error", e);
            result = false;
        }
        logger.info("genereateDailyUsageTask - end, result:{}", result);
        return result;
    }

    /**
     * 批量生产日用量资源
     */
    @Override
    public boolean generateDailyUsageResourceByTasks(List<DailyUsageTask> taskList) {
        logger.info("generateDailyUsageResourceByTasks - begin. taskList:{} ", taskList);
        boolean result = false;
        // An empty list counts as failure, not as a no-op success.
        if (taskList == null || taskList.size() == 0) {
            logger.error("generateDailyUsageResourceByTasks - error. taskList is null!");
            return false;
        }
        try {
            // The loop ignores each task's boolean result, so it still returns true when
            // individual days produced no resources; only a thrown exception stops it and yields
            // false.
            for (DailyUsageTask dailyUsageTask : taskList) {
                generateSingleDailyUsageResource(dailyUsageTask);
            }
        } catch (Exception e) {
            logger.error("generateDailyUsageResourceByTasks - error", e);
            return false;
        }
        result = true;
        logger.info("generateDailyUsageResourceByTasks - end. result:{}", result);

        return result;
    }

    /**
     * 生成某个日期内的用量资源记录
     *
     * @param dailyUsageTask 用量任务
     * @return 某个日期内的用量资源记录是否生成成功
     */
    @Override
    @Transactional
    public boolean generateSingleDailyUsageResource(DailyUsageTask dailyUsageTask) {
        logger.info("generateSingleDailyUsageResource - begin, dailyUsageTask:{} ", dailyUsageTask);
        boolean result = false;
        if (dailyUsageTask == null) {
            logger.error("generateSingleDailyUsageResource - error, dailyUsageTask is not allow null.");
            return result;
        }
        // The task's day in yyyy-MM-dd is the only date filter used to count and fetch the usage
        // orders.
        String dateStr = DateFormatUtils.format(dailyUsageTask.getUseDate(), "yyyy-MM-dd");
        Map<String, Object> map = new HashMap<String, Object>();
        List<String> list = new ArrayList<String>();
        // Splitting "ip" on "-" gives a single element, so the only service code queried is "ip".
        String[] serviceCodeList = "ip".split("-");
        for (String serviceCode : serviceCodeList) {
            list.add(serviceCode);
        }
        try {
            map.put("dateStr", dateStr);
            map.put("serviceCodeList", list);
            logger.info("generateSingleDailyUsageResource - countAllUsageOrdes, params:{} ", map);
            int totalNums = orderMapper.countAllUsageOrdes(map);
            logger.info("generateSingleDailyUsageResource - countAllUsageOrdes, totalNums:{} ", totalNums);
            // With no orders, the task is still flagged as recorded, with a count of 0, so it is
            // not expanded again; false then means there was nothing to do.
            if (totalNums < 1) {
                logger.warn("generateSingleDailyUsageResource - warn, no resourceId found.");
                DailyUsageTask dailyUsageTaskUpdate = new DailyUsageTask();
                dailyUsageTaskUpdate.setId(dailyUsageTask.getId());
                dailyUsageTaskUpdate.setTotalCount(totalNums);
                dailyUsageTaskUpdate.setIsResourceIdRecord(1);
                dailyUsageTaskMapper.updateByPrimaryKeySelective(dailyUsageTaskUpdate);
                return false;
            }
            List<DailyUsageResource> dailyUsageResourceToInsert = new ArrayList<>();
            List<Order> orderList = orderMapper.getAllUsageOrdes(map);
            // One resource row is built per order. The count taken above is reduced for each
            // skipped order so that totalCount matches the rows inserted. For example, 5 orders of
            // which 2 were halted before the day began give 3 rows and a count of 3.
            for (Order order : orderList) {
                String resourceId = order.getResourceId();
                Date currentDate = new Date();
                // 更新用量无效的条件，剔除这些资源
                Date beginOfDay = CommonUtils.beginTime(dailyUsageTask.getUseDate());
                Date endOfDay = CommonUtils.endTime(dailyUsageTask.getUseDate());
                AeState aeState = orderService.getLastAeStateByLimitTime(order.getAppCode(), order.getServiceCode(), order.getResourceId(), order.getRegion(), endOfDay);
                // An order is skipped only if its latest state up to the end of the day is
                // expired-halted, arrear-halted or admin-halted and that state began before the
                // day started; a halt that happens during the day still gets a row.
                if (aeState != null && (aeState.getState() == AeConst.EXPIRED_HALTED || aeState.getState() == AeConst.ARREAR_HALTED ||
                        aeState.getState() == AeConst.ADMIN_HALTED) && aeState.getStateTime().getTime() < beginOfDay.getTime()) {
                    --totalNums;
                    continue;
                }
                DailyUsageResource dailyUsageResource = new DailyUsageResource();
                dailyUsageResource.setDailyUsageTaskIdentity(dailyUsageTask.getId());
                dailyUsageResource.setResourceId(resourceId);
                dailyUsageResource.setCreateTime(currentDate);
                dailyUsageResource.setUpdateTime(currentDate);
                // New rows start unpulled with zero pulls; pullDailyUsageData and
                // getUnPulledDailyUsageDataResource rely on these flags to find them.
                dailyUsageResource.setIsDataPulled(0);
                dailyUsageResource.setIsLogicalDeleted(0);
                dailyUsageResource.setPullTimes(0);
                dailyUsageResource.setUseDate(dailyUsageTask.getUseDate());
                dailyUsageResourceToInsert.add(dailyUsageResource);
            }
            // When every order was skipped, the count is forced to 0 and no batch insert is made.
            if (dailyUsageResourceToInsert.size() == 0) {
                logger.info("generateSingleDailyUsageResource - info. no record need to insert.");
                totalNums = 0;
            } else {
                dailyUsageResourceMapper.batchInsert(dailyUsageResourceToInsert);
            }
            // Flagging the task with isResourceIdRecord=1 is what makes its resources visible to
            // getDailyUsageResourceBetweenDates.
            DailyUsageTask dailyUsageTaskUpdate = new DailyUsageTask();
            dailyUsageTaskUpdate.setId(dailyUsageTask.getId());
            dailyUsageTaskUpdate.setTotalCount(totalNums);
            dailyUsageTaskUpdate.setIsResourceIdRecord(1);
            dailyUsageTaskMapper.updateByPrimaryKeySelective(dailyUsageTaskUpdate);
            result = true;
        } catch (Exception e) {
            logger.error("generateSingleDailyUsageResource - error", e);
            result = false;
        }

        logger.info("generateSingleDailyUsageResource - end,result:{}", result);

        return result;
    }

    /**
     * 获取某个日期区间内的用量资源记录
     *
     * @param startDate
     * @param endDate
     * @return
     */
    @Override
    public List<DailyUsageResource> getDailyUsageResourceBetweenDates(Date startDate, Date endDate) {
        logger.info("getDailyUsageResourceBetweenDates - begin, startDate:{}, endDate:{} ", startDate, endDate);
        List<DailyUsageResource> result = new ArrayList<>();
        try {
            Map<String, Object> params = new HashedMap();
            params.put("startDate", DateFormatUtils.format(startDate, "yyyy-MM-dd"));
            params.put("endDate", DateFormatUtils.format(endDate, "yyyy-MM-dd"));
            // Returns only resources whose task has been expanded, filtering by day strings and
            // ignoring the time of day.
            params.put("isResourceIdRecord", 1);
            result = dailyUsageResourceMapper.selectListByParameters(params);
        } catch (Exception e) {
            logger.error("getDailyUsageResourceBetweenDates - error", e);
            // Null means a failure, while an empty list means no matching resources.
            return null;
        }
        logger.info("getDailyUsageResourceBetweenDates - end. result:{}", result);
        return result;
    }

    /**
     * 拉取相应的日用量数据
     *
     * @param dailyUsageResourceList
     */
    @Override
    public void pullDailyUsageData(List<DailyUsageResource> dailyUsageResourceList) {
        logger.info("pullDailyUsageData - begin, ,dailyUsageResourceList:{}, totalRecords:{} ", dailyUsageResourceList,
                dailyUsageResourceList == null ? 0 : dailyUsageResourceList.size());
        if (dailyUsageResourceList == null || dailyUsageResourceList.size() == 0) {
            logger.error("pullDailyUsageData error. resourceIdList is null!");
            return;
        }
        try {
            // Each resource is handled on its own and a null result is ignored; only an exception
            // stops the loop, and the resources left after it are not attempted.
            for (DailyUsageResource dailyUsageResource : dailyUsageResourceList) {
                generateSingleDailyUsageData(dailyUsageResource);
            }
        } catch (Exception e) {
            logger.error("pullDailyUsageData - error", e);
        }
        logger.info("pullDailyUsageData - end.");
    }

    /**
     * 拉取，保存对应资源的日用量
     */
    @Override
    @Transactional
    public DailyUsageData generateSingleDailyUsageData(DailyUsageResource dailyUsageResource) {
        logger.info("generateSingleDailyUsageData - begin, dailyUsageResource:{}", dailyUsageResource);
        if (dailyUsageResource == null) {
            logger.error("generateSingleDailyUsageData - warn. dailyUsageResource can't be null.");
            return null;
        }
        DailyUsageData dailyUsageData = null;
        try {
            // The order is found by resource id alone. If it is null, calculateTimeSpan fails and
            // returns an empty map, so the null check below ends the method.
            Order order = orderMapper.selectValidOrderByResourceIdFromAll(dailyUsageResource.getResourceId());
            DailyUsageTask dailyUsageTask = dailyUsageTaskMapper.selectByPrimaryKey(dailyUsageResource.getDailyUsageTaskIdentity());
            if (dailyUsageTask == null) {
                return null;
            }
            // 计算得到订单日用量的开始时间和结束时间
            Map<String, Date> timeBucket = calculateTimeSpan(order, dailyUsageResource);
            if (timeBucket == null || timeBucket.get("startTime") == null || timeBucket.get("endTime") == null) {
                logger.error("generateSingleDailyUsageData - error, startTime or endTime is Null.");
                return null;
            }
            Date startTime = timeBucket.get("startTime");
            Date endTime = timeBucket.get("endTime");
            // 从远端获取相应日用量数据
            HttpResult httpResult = getUsageDataVoFromHttpClient(order, dailyUsageTask);
            ReturnResponse<UsageDataVo> returnUsageData = getUsageDataFromHttpResponse(httpResult);
            // Any failure, including a null HTTP result, stops the method before anything is
            // written, so the resource stays unpulled and is picked up again on a later run.
            if (returnUsageData.getCode() != ResponseCode.SUCCESSED.getCode()) {
                logger.warn("generateSingleDailyUsageData -warn, pull data failed:{}", httpResult);
                return null;
            }

            UsageDataVo usageDataVo = returnUsageData.getResult();
            if (usageDataVo == null) {
                logger.warn("generateSingleDailyUsageData pulled data resource not available.");
                return null;
            }
            dailyUsageData = new DailyUsageData();
            dailyUsageData.setResourceId(dailyUsageResource.getResourceId());
            dailyUsageData.setAppCode(order.getAppCode());
            dailyUsageData.setServiceCode(order.getServiceCode());
            dailyUsageData.setOrderMid(order.getOrderMid());
            dailyUsageData.setPin(order.getPin());
            dailyUsageData.setRegion(order.getRegion());
            dailyUsageData.setStartTime(startTime);
            dailyUsageData.setEndTime(endTime);
            dailyUsageData.setPullTime(new Date());
            dailyUsageData.setUpdateTime(new Date());
            // The value may be null when the response had no matching metric, because the parser
            // still reports success in that case.
            dailyUsageData.setUsageValue(usageDataVo.getUsageValue());
            dailyUsageData.setUsageUnit(usageDataVo.getUsageUnit());
            // State 1 marks pulled but not yet billed; generateBillForSingleUsageData moves it to
            // 2.
            dailyUsageData.setState(1);
            dailyUsageDataMapper.insert(dailyUsageData);
            logger.info("generateSingleDailyUsageData- info-2, dailyUsageData:{}", dailyUsageData);
            // The pull count is increased only on a successful save, so it counts stored pulls
            // rather than attempts.
            int times = dailyUsageResource.getPullTimes();
            times += 1;
            DailyUsageResource dailyUsageResourceUpdate = new DailyUsageResource();
            dailyUsageResourceUpdate.setId(dailyUsageResource.getId());
            dailyUsageResourceUpdate.setIsDataPulled(1);
            dailyUsageResourceUpdate.setPullTimes(times);
            dailyUsageResourceMapper.updateByPrimaryKeySelective(dailyUsageResourceUpdate);
        } catch (Exception e) {
            logger.error("generateSingleDailyUsageData - error", e);
            dailyUsageData = null;
        }
        logger.info("generateSingleDailyUsageData - end, result:{}", dailyUsageData);
        return dailyUsageData;
    }

    /**
     * 获取指定日期范围，且未拉取的用量资源
     *
     * @param startDate
     * @param endDate
     * @param isDataPulled 0, 1
     * @return
     */
    @Override
    public List<DailyUsageResource> getUnPulledDailyUsageDataResource(Date startDate, Date endDate, int isDataPulled) {
        logger.info("getUnPulledDailyUsageDataResource - begin, startDate:{},endDate:{}, isDataPulled:{}", startDate, endDate, isDataPulled);
        List<DailyUsageResource> result = new ArrayList<>();
        try {
            Map<String, Object> params = new HashedMap();
            // Unlike the other range queries, the raw Date objects are passed unformatted and
            // there is no isResourceIdRecord filter; pass 0 to find resources still waiting for a
            // pull.
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            params.put("isDataPulled", isDataPulled);
            result = dailyUsageResourceMapper.selectListByParameters(params);
        } catch (Exception e) {
            logger.error("getUnPulledDailyUsageDataResource - error", e);
            result = null;
        }
        logger.info("getUnPulledDailyUsageDataResource - end, result:{}", result);
        return result;
    }

    /**
     * 基于单个用量完成账单生成
     *
     * @param dailyUsageData
     * @return
     */
    @Override
    public boolean generateBillForSingleUsageData(DailyUsageData dailyUsageData) {
        logger.info("generateBillForSingleUsageData - begin, dailyUsageData:{}", dailyUsageData);
        boolean result = false;
        if (dailyUsageData == null) {
            logger.error("generateBillForSingleUsageData -error, dailyUsageData is null.");
            return false;
        }
        try {
            // The bill is built on the current order for the resource, not on a stored snapshot;
            // with no order, the data row stays in state 1.
            Order order = orderMapper.selectValidOrderByResourceIdFromAll(dailyUsageData.getResourceId());
            logger.info("generateBillForSingleUsageData -  deatail order:{}", order);
            if (order == null) {
                logger.info("generateBillForSingleUsageData - info: order is null,can not generate bill");
                return false;
            }
            // vo is the pulled byte count converted by CommonUtils.bytesToGb; cf is the billed
            // share of a day.
            BigDecimal voValue = CommonUtils.bytesToGb(dailyUsageData.getUsageValue());
            BigDecimal cfValue = new BigDecimal(1);
            // The extra 1000 ms counts the final second as part of the span. For example, 12:00:00
            // to 23:59:59 gives 43,199,000 + 1,000 = 43,200,000 ms, so cf = 43,200,000 /
            // 86,400,000 = 0.50000000, kept to 8 decimal places with half-up rounding.
            Long timespan = dailyUsageData.getEndTime().getTime() - dailyUsageData.getStartTime().getTime() + 1000L;
            Long oneDayTime = TimeUnit.DAYS.toMillis(1);
            if (timespan == 0) {
                cfValue = BigDecimal.ZERO;
            } else {
                cfValue = cfValue.multiply(new BigDecimal(timespan)).divide(new BigDecimal(oneDayTime), 8, BigDecimal.ROUND_HALF_UP);
            }
            Map<String, Number> formulaMap = new HashedMap();
            formulaMap.put("vo", voValue);
            formulaMap.put("cf", cfValue);
            // The formula is serialized as JSON with keys "vo" and "cf" and is written to both
            // formula fields of the order object in memory before it is passed to the bill
            // generator.
            String formula = JSON.toJSONString(formulaMap);
            order.setFormula(formula);
            order.setBillingFormula(formula);

            Discount discount = null;
            Map<String, Date> billTimeBucket = new HashMap<String, Date>(2);
            billTimeBucket.put("startTime", dailyUsageData.getStartTime());
            billTimeBucket.put("endTime", dailyUsageData.getEndTime());
            // The settlement date is the start of the usage span, which is the day's start or a
            // time within that day.
            Date settlementDate = billTimeBucket.get("startTime");
            discount = billService.getDiscount(order.getPin(), order.getAppCode(), order.getServiceCode(), order.getOrderType(), order.getRegion());
            // A returned id of 0 means no bill was created; the data row then keeps state 1.
            long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount, AeConst.OP_ARREAR_BILL_DEDUCT);
            if (billId == 0) {
                logger.error("generateBillForDailyUsageData - error: generatebill - error,data is {}", order.toString());
                result = false;
            } else {
                DailyUsageData updateDailyUsageData = new DailyUsageData();
                updateDailyUsageData.setId(dailyUsageData.getId());
                // State 2 marks the usage record as billed.
                updateDailyUsageData.setState(2);
                dailyUsageDataMapper.updateByPrimaryKeySelective(updateDailyUsageData);
                result = true;
            }
        } catch (Exception e) {
            logger.error("generateBillForSingleUsageData - error", e);
            result = false;
        }
        logger.info("generateBillForSingleUsageData - end, result:{}", result);
        return result;
    }

    private ReturnResponse<UsageDataVo> getUsageDataFromHttpResponse(HttpResult httpResult) {
        logger.info("generateBillForSingleUsageData - begin, httpResult:{}", httpResult);
        ReturnResponse<UsageDataVo> result = null;
        UsageDataVo usageDataVo = new UsageDataVo();

        // A null result, which the HTTP helper gives on null input or on an exception, becomes
        // failure code 2 instead of an exception.
        if (httpResult == null) {
            logger.info("generateBillForSingleUsageData - info, httpResult can not be null.");
            result = ReturnResponse.FAIL(2, "httpResult can not be null", usageDataVo);
            return result;
        }
        try {
            // Only a 200 reply with a body is parsed; any other status becomes UNKNOW_ERROR
            // carrying the reply's status message.
            if (httpResult.getCode() == 200 && httpResult.getData() != null) {
                JSONObject data = (JSONObject) JSONObject.parse(httpResult.getData());
                List<JSONObject> metrics = (List<JSONObject>) data.get("metrics");

                String requestId = data.get("requestId").toString();
                usageDataVo.setRequestId(requestId);

                // An empty metrics list means the monitor has no data for the resource, and is
                // reported as failure code 2.
                if (metrics.size() == 0) {
                    logger.warn("generateSingleDailyUsageData pulled data failed, resource not available.");
                    result = ReturnResponse.FAIL(2, "resource not available", usageDataVo);
                    return result;

                }
                // Takes the first metric named floatingip.outgoing.bytes and reads "v" from its
                // first data point. If no metric matches, the result still reports success but
                // with no usage value.
                for (JSONObject jsonObject : metrics) {
                    if (!jsonObject.get("metric").toString().equals("floatingip.outgoing.bytes")) {
                        continue;
                    }
                    List<JSONObject> dataPoints = (List<JSONObject>) jsonObject.get("dps");
                    JSONObject usageDataObject = dataPoints.get(0);
                    if (usageDataObject != null) {
                        usageDataVo.setUsageValue(new BigDecimal(usageDataObject.get("v").toString()));
                        usageDataVo.setUsageUnit("floatingip.outgoing.bytes");
                        break;
                    }
                }
                result = ReturnResponse.getSuccessedInstance(usageDataVo);
            } else {
                result = ReturnResponse.FAIL(ResponseCode.UNKNOW_ERROR.getCode(), httpResult.getCodeMessage(), usageDataVo);
            }
        } catch (Exception e) {
            logger.error("generateBillForSingleUsageData - error", e);
            // Parsing problems, such as a missing requestId or a body that is not an object, end
            // up here as failure code 2 with the exception message.
            result = ReturnResponse.FAIL(2, e.getMessage(), usageDataVo);
        }
        logger.info("generateBillForSingleUsageData - end, result:{}", result);
        return result;
    }

    /**
     * 计算订单日用量时间跨度，在四种状态下的跨度计算公式：
     * <p>
     * 1、订单在这段时间内正常使用，则跨度是[开始时间，结束时间]
     * 2、订单在这段时间内新建
     * 3、订单在这段时间内删除
     * 4、订单在这段时间内状态未知
     *
     * @param order             订单
     * @param dailyUsageResource 资源用量记录结构
     * @return
     */
    private Map<String, Date> calculateTimeSpan(Order order, DailyUsageResource dailyUsageResource) {
        logger.error("calculateTimeSpan - begin, order:{}, dailyUsageResource:{}", order, dailyUsageResource);
        // An exception leaves this map empty rather than returning null; the caller checks both
        // cases.
        Map<String, Date> timeBucket = new HashedMap(2);
        try {
            Date orderStartDate = order.getStartTime();
            Date orderEndDate = order.getEndTime();

            DailyUsageTask dailyUsageTask = dailyUsageTaskMapper.selectByPrimaryKey(dailyUsageResource.getDailyUsageTaskIdentity());
            if (dailyUsageTask == null) {
                return null;
            }
            // The task's day is the charging day, here named yesterday; its begin and end bound
            // every span below.
            Date yesterday = dailyUsageTask.getUseDate();
            Date beginOfYesterday = CommonUtils.beginTime(yesterday);
            Date endOfYesterday = CommonUtils.endTime(yesterday);
            Date startTime = null;
            Date endTime = null;
            Date aeTime = null;
            AeState aeState = orderService.getLastAeStateByLimitTime(order.getAppCode(), order.getServiceCode(), order.getResourceId(), order.getRegion(), endOfYesterday);
            Integer state = 0;
            // The latest AE state up to the end of the day decides the span. With no state, the
            // span is the overlap of the order's life and the day.
            if (aeState != null) {
                logger.info("generateSingleDailyUsageData- info-0, aeState:{}", aeState);
                state = aeState.getState();
                aeTime = aeState.getStateTime();
                //ae_state刷新时间在收费日时间之前
                if (aeTime.getTime() < beginOfYesterday.getTime()) {
                    if (state == AeConst.STAT_GOOD || state == AeConst.STAT_NONE
                            || state == AeConst.ARREAR || state == AeConst.ARREAR_DELAYED) {
                        startTime = beginOfYesterday;
                        if (orderEndDate == null) {
                            endTime = endOfYesterday;
                        } else {
                            endTime = endOfYesterday.getTime() > orderEndDate.getTime() ? orderEndDate : endOfYesterday;
                        }
                    } else if (state == AeConst.ARREAR_HALTED) {
                        return null;
                    }
                    //ae_state里刷新时间在当前收费日内
                } else if (aeTime.getTime() >= beginOfYesterday.getTime() && aeTime.getTime() <= endOfYesterday.getTime()) {
                    if (state == AeConst.STAT_GOOD || state == AeConst.STAT_NONE
                            || state == AeConst.ARREAR || state == AeConst.ARREAR_DELAYED) {
                        startTime = aeTime;
                        //进一秒
                        startTime = new Date(startTime.getTime() + 1000);
                        if (orderEndDate == null) {
                            endTime = endOfYesterday;
                        } else {
                            endTime = endOfYesterday.getTime() > orderEndDate.getTime() ? orderEndDate : endOfYesterday;
                        }
                    } else if (state == AeConst.ARREAR_HALTED) {
                        startTime = beginOfYesterday.getTime() <= orderStartDate.getTime() ? orderStartDate : beginOfYesterday;
                        endTime = aeTime;
                    }
                }
            } else {
                //没有aestate数据时，取订单时间与收费日的交集
                startTime = beginOfYesterday.getTime() < orderStartDate.getTime() ? orderStartDate : beginOfYesterday;
                if (orderEndDate == null) {
                    endTime = endOfYesterday;
                } else {
                    endTime = endOfYesterday.getTime() > orderEndDate.getTime() ? orderEndDate : endOfYesterday;
                }
            }
            // A state time after the day end matches neither branch, so both bounds stay null and
            // the caller does not bill the day.
            timeBucket.put("startTime", startTime);
            timeBucket.put("endTime", endTime);
        } catch (Exception e) {
            logger.error("calculateTimeSpan - error", e);
        }

        logger.error("calculateTimeSpan - end,result:{}", timeBucket);
        return timeBucket;
    }

    /**
     * 通过调用用量接口，获取得到用量值
     *
     * @param order
     * @param dailyUsageTask
     * @return 返回的用量数据信息
     */
    private HttpResult getUsageDataVoFromHttpClient(Order order, DailyUsageTask dailyUsageTask) {
        logger.info("getUsageDataVoFromHttpClient - begin,order:{}, dailyUsageTask:{}", order, dailyUsageTask);
        if (order == null || dailyUsageTask == null) {
            logger.error("getUsageDataVoFromHttpClient - error. order or dailyUsageTask is null.");
            return null;
        }
        HttpResult httpResult = null;
        try {
            // The query always covers the task's full day, from its begin to its end.
            Date startUseTime = CommonUtils.beginTime(dailyUsageTask.getUseDate());
            Date endUseTime = CommonUtils.endTime(dailyUsageTask.getUseDate());

            Map<String, String> params = new HashedMap();
            params.put("appCode", order.getAppCode());
            params.put("serviceCode", order.getServiceCode());
            params.put("dataCenter", order.getRegion());
            params.put("resourceId", order.getResourceId());
            // The monitor takes epoch seconds, so the milliseconds are divided by 1000.
            params.put("startTime", Long.toString(startUseTime.getTime() / 1000));
            params.put("endTime", Long.toString(endUseTime.getTime() / 1000));
            // Asks for one summed point of outgoing bytes over the period, which matches how
            // getUsageDataFromHttpResponse reads the first data point of that metric.
            params.put("metric", "floatingip.outgoing.bytes:sum");
            params.put("aggrPeriod", "1");
            params.put("needDownsample", "false");
            params.put("onePoint", "true");
            params.put("aggrType", "sum");

            String url = monitor_data_url + "/adminQuery";

            // Exceptions are swallowed and leave the result null; the parser turns that into a
            // failure response.
            httpResult = httpClientService.doGet(url, params);
        } catch (Exception e) {
            logger.error("getUsageDataVoFromHttpClient - e", e);
        }

        logger.info("getUsageDataVoFromHttpClient - end, result:{}", httpResult);

        return httpResult;
    }

}
