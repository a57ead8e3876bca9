/*
 * Exercises the auto-renew service against the test database, using Spring-injected services and
 * BillingTestBase helpers (uid, price, userCenter, jdbc). Each test builds protocols or conditions
 * with the static helpers, calls the service's batch modify, cancel or update methods, then reads
 * the result back in two ways: through the service lookup, which sees active settings, and through
 * the raw auto_renew status column, which also keeps cancelled rows. The first test follows one
 * resource through set, modify in place, update, cancel and set again. The other tests check that
 * a batch with one bad entry writes nothing and that a process record is stored with its fields.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.AutoRenew;
import com.taltevik.billing.domain.AutoRenewProcessRecord;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.fs.vo.AssociateAutoRenewProtocol;
import com.taltevik.billing.fs.vo.AutoRenewCondition;
import com.taltevik.billing.fs.vo.AutoRenewProtocol;
import com.taltevik.billing.fs.vo.AutoRenewVo;
import com.taltevik.billing.service.exception.BizException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 资源的自动续费设置
 */
class AutoRenewTest extends BillingTestBase {

    @Autowired
    private AutoRenewService autoRenewService;

    @Autowired
    private OrderService orderService;

    /**
     * Builds a protocol for app taltevik, service vm, region hb. Each associated id becomes an
     * AssociateAutoRenewProtocol whose service code is the id with its last 12 characters removed,
     * so "disk" followed by 12 characters yields "disk". An id shorter than 12 characters makes
     * substring throw. With no associated ids, the list is empty.
     */
    private static AutoRenewProtocol protocol(String pin, String resourceId, int period, int associate, String... associated) {
        AutoRenewProtocol p = new AutoRenewProtocol();
        p.setPin(pin);
        p.setAppCode("taltevik");
        p.setServiceCode("vm");
        p.setRegion("hb");
        p.setResourceId(resourceId);
        p.setRenewPeriod(period);
        p.setAssociateResource(associate);
        p.setAssociateResourceList(Arrays.stream(associated).map(id -> {
            AssociateAutoRenewProtocol a = new AssociateAutoRenewProtocol();
            a.setAppCode("taltevik");
            a.setServiceCode(id.substring(0, id.length() - 12));
            a.setRegion("hb");
            a.setResourceId(id);
            return a;
        }).collect(Collectors.toList()));
        return p;
    }

    private static AutoRenewCondition condition(String pin, String resourceId) {
        AutoRenewCondition c = new AutoRenewCondition();
        c.setPin(pin);
        c.setResourceId(resourceId);
        return c;
    }

    /**
     * Looks up the setting for one resource under app taltevik. The tests below expect null once a
     * setting is cancelled, even though its row stays in the table with status 0.
     */
    private AutoRenewVo get(String pin, String resourceId) {
        Map<String, Object> params = new HashMap<>();
        params.put("pin", pin);
        params.put("appCode", "taltevik");
        params.put("resourceId", resourceId);
        return autoRenewService.getAutoRenewByResource(params);
    }

    /**
     * Rows come back ordered by id, so the list is the resource's settings in insertion order: 0
     * for cancelled rows and 1 for the active one.
     */
    private List<Integer> statuses(String resourceId) {
        return jdbc.queryForList("SELECT status FROM auto_renew WHERE resource_id = ? ORDER BY id", Integer.class, resourceId);
    }

    @Test
    void resourcesAndTheirAssociatedResourcesRenewAutomatically() {
        String pin = uid("pin");
        String vm = uid("vm");
        String disk = uid("disk");
        String ip = uid("ip");
        // A disk id that never gets an order, used to show that an associated resource without an
        // order is skipped.
        String none = uid("disk");
        // The balance lets the orders below be created and paid.
        userCenter.recharge(pin, new BigDecimal("100"));
        price("disk", 6, "hb", 0, "size", "0.5");
        price("ip", 5, "hb", 2, "vo", "0.8");
        // The disk order is the monthly one; the ip order made next through processOrder is not,
        // and that difference decides which associated resource gets renewed.
        BatchOrderProtocol monthly = new BatchOrderProtocol();
        monthly.setGuid(uid("guid"));
        monthly.setPin(pin);
        monthly.setAppCode("taltevik");
        monthly.setServiceCode("disk");
        monthly.setResourceId(disk);
        monthly.setTime(new Date());
        monthly.setOrderType(601);
        monthly.setRegion("hb");
        monthly.setFormulaMapStr("{\"size\":20}");
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(monthly)));
        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), ip, pin, "taltevik", "ip", "create",
                new Date(), "{\"vo\":10}", 5, "hb", 2, null));

        // only the associated resource with a monthly order is renewed along
        autoRenewService.batchModifyResourceAutoRenew(Collections.singletonList(
                protocol(pin, vm, 3, AutoRenewProtocol.ASSOCIATE_RESOURCE_YES, disk, ip, none)));
        AutoRenewVo main = get(pin, vm);
        assertEquals(3, main.getRenewPeriod().intValue());
        assertEquals(1, main.getAssociateResource().intValue());
        assertEquals(1, main.getStatus().intValue());
        assertEquals("vm", main.getServiceCode());
        // The associated disk takes the main resource's period of 3.
        assertEquals(3, get(pin, disk).getRenewPeriod().intValue());
        assertNull(get(pin, ip));
        assertNull(get(pin, none));

        Map<String, Object> params = new HashMap<>();
        params.put("pin", pin);
        // ip is included on purpose: it has no setting, so it is missing from all three results
        // below, and the list comes back with vm before disk.
        params.put("resourceIds", Arrays.asList(vm, disk, ip));
        assertEquals(Arrays.asList(vm, disk), autoRenewService.getAutoRenewListByResourceIds(params).stream()
                .map(AutoRenewVo::getResourceId).collect(Collectors.toList()));
        assertEquals(new HashSet<>(Arrays.asList(vm, disk)), new HashSet<>(autoRenewService.getAutoRenewResourceIds(params)));
        // A condition with a null resourceId matches every setting of the pin, here the vm and the
        // disk.
        assertEquals(2, autoRenewService.queryAutoRenewListByCondition(condition(pin, null)).size());

        // modified in place; associate "no" cancels the associated resource
        autoRenewService.batchModifyResourceAutoRenew(Collections.singletonList(protocol(pin, vm, 6, 0, disk)));
        // The id is unchanged, so modifying an existing setting updates its row rather than
        // inserting a new one.
        assertEquals(main.getId(), get(pin, vm).getId());
        assertEquals(6, get(pin, vm).getRenewPeriod().intValue());
        assertEquals(0, get(pin, vm).getAssociateResource().intValue());
        assertNull(get(pin, disk));
        // The disk's row is kept with status 0 instead of being deleted.
        assertEquals(Collections.singletonList(0), statuses(disk));

        // updateAutoRenew takes the entity returned by the condition query, changed in memory, and
        // persists the new period.
        AutoRenew renew = autoRenewService.queryAutoRenewListByCondition(condition(pin, vm)).get(0);
        renew.setRenewPeriod(12);
        autoRenewService.updateAutoRenew(renew);
        assertEquals(12, get(pin, vm).getRenewPeriod().intValue());

        // cancelled, then set again: a new row
        autoRenewService.batchCancelResourceAutoRenew(Arrays.asList(condition(pin, vm), condition(pin, uid("vm"))));
        assertNull(get(pin, vm));
        assertTrue(autoRenewService.queryAutoRenewListByCondition(condition(pin, null)).isEmpty());
        autoRenewService.batchModifyResourceAutoRenew(Collections.singletonList(protocol(pin, vm, 1, 0)));
        assertNotEquals(main.getId(), get(pin, vm).getId());
        // The cancelled row keeps status 0, and setting the resource again adds a second row with
        // status 1.
        assertEquals(Arrays.asList(0, 1), statuses(vm));
    }

    @Test
    void aFailedBatchWritesNothing() {
        String pin = uid("pin");
        String vm = uid("vm");
        // Twenty copies of the id make a resource id long enough for the service to reject with
        // BizException.
        String tooLong = String.join("", Collections.nCopies(20, vm));
        assertThrows(BizException.class, () -> autoRenewService.batchModifyResourceAutoRenew(
                Arrays.asList(protocol(pin, vm, 3, 0), protocol(pin, tooLong, 3, 0))));
        // The first protocol was valid, yet nothing was written for it: the whole batch fails
        // together.
        assertNull(get(pin, vm));
        assertTrue(statuses(vm).isEmpty());
    }

    @Test
    void processRecordIsWritten() {
        String resourceId = uid("vm");
        AutoRenewProcessRecord record = new AutoRenewProcessRecord();
        // The auto-renew id 7 and order id 11 are arbitrary; no matching rows are created before
        // the insert.
        record.setAutoRenewId(7L);
        record.setPin(uid("pin"));
        record.setAppCode("taltevik");
        record.setServiceCode("vm");
        record.setRegion("hb");
        record.setResourceId(resourceId);
        record.setRenewPeriod(3);
        record.setOrderId(11L);
        record.setStatus(1);
        record.setMessage("renewed");
        record.setCreateTime(new Date());
        autoRenewService.addAutoRenewProcessRecord(record);
        // resource_id comes from uid, so this query finds just the record inserted above.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM auto_renew_process_record WHERE resource_id = ?", resourceId);
        assertEquals(record.getPin(), row.get("pin"));
        // Numeric columns are read through Number because the JDBC type returned depends on the
        // column definition.
        assertEquals(7L, ((Number) row.get("auto_renew_id")).longValue());
        assertEquals(11L, ((Number) row.get("order_id")).longValue());
        assertEquals(3, ((Number) row.get("renew_period")).intValue());
        assertEquals("renewed", row.get("message"));
    }
}
