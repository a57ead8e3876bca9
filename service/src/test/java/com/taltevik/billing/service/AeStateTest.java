/*
 * Exercises the arrear and expiry state machine of resources through OrderService, against a
 * database, a ZooKeeper lock and a JMQ producer whose sent messages can be read back. Helpers
 * create one-time or monthly orders and then read the current state, the state history, the
 * resource messages and the arrear_notice rows. Other helpers age rows or toggle config flags to
 * reach later transitions. Each scenario drives updateArrearState, updateExpireState or
 * adminSetAeState and checks which state row was added, which message and notice went out, and
 * that repeating a call adds nothing. The last two scenarios check that a change commits while its
 * per-resource lock is still held, and that a lock held elsewhere fails the call without writing.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jd.jmq.client.producer.MessageProducer;
import com.taltevik.billing.common.LockKey;
import com.taltevik.billing.common.ZookeeperInit;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.Config;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.AeConst;
import com.taltevik.billing.fs.AuditResourceDeleteProtocol;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.OrderProtocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 资源的欠费/过期（A/E）状态
 */
class AeStateTest extends BillingTestBase {

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000). Because DAY is a long, daysAgo * DAY is
     * computed in long arithmetic, so 70 days (6,048,000,000 ms) does not overflow an int.
     */
    private static final long DAY = 86400000L;

    @Autowired
    private OrderService orderService;

    @Autowired
    private ConfigService configService;

    /**
     * Its getMessages(topic) returns what was sent on a topic; messages() reads it back to look
     * for ARREARAGE_STOP, START and the other actions.
     */
    @Autowired
    private MessageProducer producer;

    /**
     * Its client is used to count the children of a resource's lock path, which shows whether the
     * service's mutex is held.
     */
    @Autowired
    private ZookeeperInit zookeeperInit;

    /** one-time order (type 5, 8 per day) through processOrder; the pin has no money unless given */
    private Order oneTime(String pin, String service, String res) {
        // The price is 0.8 per unit of vo, so the {"vo":10} formula below comes to 8 a day for the
        // one-time order (type 5). With no balance the resource ends in an arrear state: halted,
        // unless the pin is white-listed or halting is switched off.
        price(service, 5, "hb", 2, "vo", "0.8");
        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), res, pin, "taltevik", service,
                "create", new Date(), "{\"vo\":10}", 5, "hb", 2, null));
        // Returns the order's current record, whose id the arrear state row refers to.
        return orderService.getOrder(pin, res, "taltevik", service);
    }

    /** monthly order (601) through batchCreatOrders, started daysAgo days ago */
    private Order monthly(String pin, String res, int daysAgo) {
        price("ip", 6, "hb", 2, "vo", "3");
        // A large recharge leaves the monthly order paid at once, so only expiry, not arrear, can
        // move its state.
        userCenter.recharge(pin, new BigDecimal("100000"));
        BatchOrderProtocol p = new BatchOrderProtocol();
        p.setGuid(uid("guid"));
        p.setPin(pin);
        p.setAppCode("taltevik");
        p.setServiceCode("ip");
        p.setResourceId(res);
        p.setFormulaMapStr("{\"vo\":2}");
        // The start time is backdated: 70 or 40 days ago puts the order's end in the past for the
        // expiry scenarios, while 10 days ago leaves a running order.
        p.setTime(new Date(System.currentTimeMillis() - daysAgo * DAY));
        p.setOrderType(601);
        p.setRegion("hb");
        p.setNetworkOperator(2);
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(p)));
        return orderService.getOrder(pin, res, "taltevik", "ip");
    }

    private int state(String service, String res) {
        AeState ae = orderService.getAeState("taltevik", service, res, "hb");
        // -1 stands for no state row, so callers can compare a state without a null check.
        return ae == null ? -1 : ae.getState();
    }

    private List<Integer> history(String service, String res) {
        List<AeState> list = orderService.getAeStateHistory("taltevik", service, res, "hb");
        // A null history becomes an empty list. The service returns rows newest first: a halt
        // followed by a restore reads [1, 3].
        return list == null ? Collections.emptyList() : list.stream().map(AeState::getState).collect(Collectors.toList());
    }

    /** JMQ resource messages naming this resource, in the order sent */
    private List<String> messages(String res) {
        // Matches the resource by substring of the message text and keeps the send order, so
        // get(0) is the first action sent for the resource.
        return producer.getMessages("taltevik_billing_resource").stream().map(m -> m.getText())
                .filter(t -> t.contains(res)).collect(Collectors.toList());
    }

    private List<Map<String, Object>> notices(String res) {
        // Ordered by id, so notices appear in the order they were written.
        return jdbc.queryForList("SELECT * FROM arrear_notice WHERE resource_id = ? ORDER BY id", res);
    }

    /** the state rows of a resource made older by days (the keeping days before deletion) */
    private void age(String res, int days) {
        // Shifts every state row of the resource back by the given number of days, so the next
        // detection sees the state as that much older. 7 days passes the keeping days; 3 days is
        // used only for the day-range queries.
        jdbc.update("UPDATE ae_state SET state_time = DATE_SUB(state_time, INTERVAL ? DAY) WHERE resource_id = ?", days, res);
    }

    private void flag(String key, int value) {
        Config c = new Config();
        c.setKey(key);
        c.setValue(value);
        // Asserts that the update took effect; callers reset the flag in finally so one scenario's
        // value does not leak into the others.
        assertTrue(configService.updateByKey(c));
    }

    @Test
    void unpaidOneTimeOrderIsHaltedUnderLockAndRestoredWhenPaid() {
        String pin = uid("pin");
        String res = uid("ip");
        Order order = oneTime(pin, "ip", res);

        // Read before paying, so its id can be checked later as the prev_id of the restored row.
        AeState halted = orderService.getAeState("taltevik", "ip", res, "hb");
        assertEquals(AeConst.ARREAR_HALTED, halted.getState());
        assertEquals(AeConst.OP_ARREAR_BILL_DEDUCT, halted.getOp());
        assertEquals(order.getId().longValue(), halted.getOrderId());
        // The unpaid bill is the one with status 2, and the single notice must name exactly that
        // bill and pin.
        long billId = jdbc.queryForObject("SELECT id FROM bill WHERE resource_id = ? AND status = 2", Long.class, res);
        List<Map<String, Object>> notes = notices(res);
        assertEquals(1, notes.size());
        assertEquals(AeConst.ARREAR_HALTED, ((Number) notes.get(0).get("state")).intValue());
        assertEquals(billId, ((Number) notes.get(0).get("bill_id")).longValue());
        assertEquals(pin, notes.get(0).get("pin"));
        // The first resource message for a halt carries ARREARAGE_STOP.
        assertTrue(messages(res).get(0).contains("ARREARAGE_STOP"));

        // the arrear bill is paid off: the next recharge deduction restores the resource
        jdbc.update("UPDATE bill SET status = 1 WHERE id = ?", billId);
        // Recharge deduction is the op that moves the halted resource to the good state once no
        // arrear bill is left.
        assertTrue(orderService.updateArrearState(order, AeConst.OP_ARREAR_RECHARGE_DEDUCT));
        AeState good = orderService.getAeStateByType("taltevik", "ip", res, "hb", AeConst.ARREAR_TYPE);
        assertEquals(AeConst.STAT_GOOD, good.getState());
        // The new row links back to the halted row, which chains the history.
        assertEquals(halted.getId(), good.getPrevId());
        assertEquals(AeConst.OP_ARREAR_RECHARGE_DEDUCT, good.getOp());
        assertTrue(messages(res).get(1).contains("START"));
        // A scheduled deduction on a good resource that owes nothing adds no row: the history
        // stays at two rows, and restoring wrote no new notice.
        assertTrue(orderService.updateArrearState(order, AeConst.OP_ARREAR_SCHED_DEDUCT));
        assertEquals(Arrays.asList(1, 3), history("ip", res));
        assertEquals(1, notices(res).size());
    }
    @Test
    void arrearStateFollowsWhiteListFlagsAndKeepingDays() {
        // a white-listed user is delayed instead of halted
        String pin = uid("pin");
        String res = uid("ip");
        // White-listing the pin before the order means neither a stop message nor an arrear_notice
        // row is written.
        userCenter.addToWhiteList(pin);
        Order order = oneTime(pin, "ip", res);
        assertEquals(AeConst.ARREAR_DELAYED, state("ip", res));
        assertTrue(messages(res).isEmpty());
        assertTrue(notices(res).isEmpty());

        // halted, then white-listed: the resource is started again and delayed
        String pin2 = uid("pin");
        String res2 = uid("ip");
        Order order2 = oneTime(pin2, "ip", res2);
        userCenter.addToWhiteList(pin2);
        // The white list is read at the next scheduled deduction, which moves the halted resource
        // to delayed and sends START as its second message.
        assertTrue(orderService.updateArrearState(order2, AeConst.OP_ARREAR_SCHED_DEDUCT));
        assertEquals(Arrays.asList(7, 3), history("ip", res2));
        assertTrue(messages(res2).get(1).contains("START"));

        // halted for less than the keeping days: kept; after them: deleted, with its notice; paid: deleted-not-arrear
        String pin3 = uid("pin");
        String res3 = uid("ip");
        Order order3 = oneTime(pin3, "ip", res3);
        // Inside the keeping days, a scheduled deduction leaves the halt as it is.
        assertTrue(orderService.updateArrearState(order3, AeConst.OP_ARREAR_SCHED_DEDUCT));
        assertEquals(Arrays.asList(3), history("ip", res3));
        // Ageing by 7 days puts the halt past the keeping days, so the next deduction deletes the
        // resource.
        age(res3, 7);
        assertTrue(orderService.updateArrearState(order3, AeConst.OP_ARREAR_SCHED_DEDUCT));
        assertEquals(Arrays.asList(4, 3), history("ip", res3));
        assertTrue(messages(res3).get(1).contains("ARREARAGE_DESTROY"));
        // The deletion adds its own notice after the halt notice.
        assertEquals(Arrays.asList(3, 4), notices(res3).stream().map(n -> ((Number) n.get("state")).intValue())
                .collect(Collectors.toList()));
        // Paying every bill of the resource lets a recharge deduction leave the deleted state. The
        // second identical call adds no row, so the history ends with three rows.
        jdbc.update("UPDATE bill SET status = 1 WHERE resource_id = ?", res3);
        assertTrue(orderService.updateArrearState(order3, AeConst.OP_ARREAR_RECHARGE_DEDUCT));
        assertTrue(orderService.updateArrearState(order3, AeConst.OP_ARREAR_RECHARGE_DEDUCT));
        assertEquals(Arrays.asList(6, 4, 3), history("ip", res3));

        // with halting switched off an arrear only marks the resource
        String pin4 = uid("pin");
        String res4 = uid("ip");
        // The stop flag is off only while the order is created; finally turns it back on even if
        // oneTime fails, since the other scenarios expect halting.
        flag(AeConst.ARREAR_EXPIRED_STOP_SERVICE_KEY, 0);
        try {
            oneTime(pin4, "ip", res4);
        } finally {
            flag(AeConst.ARREAR_EXPIRED_STOP_SERVICE_KEY, 1);
        }
        // One state row and no message: the resource is marked but never stopped.
        assertEquals(Arrays.asList(2), history("ip", res4));
        assertTrue(messages(res4).isEmpty());
    }

    @Test
    void withTheAuditSwitchOnAHaltedResourceIsKeptUntilItsDeletionIsAudited() {
        String pin = uid("pin");
        String arrear = uid("ip");
        String expired = uid("ip");
        Order unpaid = oneTime(pin, "ip", arrear);
        // A monthly order started 70 days ago, so the first expire detection halts it.
        Order old = monthly(pin, expired, 70);
        assertTrue(orderService.updateExpireState(old, AeConst.OP_EXPIRE_DETECT, null));
        // Both halts are aged past the keeping days before the audit flag goes on, so only the
        // flag holds them back from deletion.
        age(arrear, 7);
        age(expired, 7);
        flag("sys_ae_audit_flag", 1);
        try {
            // With the flag on and no audit yet, neither detection deletes, and each history keeps
            // its single halted row.
            assertTrue(orderService.updateArrearState(unpaid, AeConst.OP_ARREAR_SCHED_DEDUCT));
            assertTrue(orderService.updateExpireState(old, AeConst.OP_EXPIRE_DETECT, null));
            assertEquals(Arrays.asList(3), history("ip", arrear));
            assertEquals(Arrays.asList(13), history("ip", expired));

            // Each deletion is audited with op type 11, which writes a new current order record
            // for the resource.
            for (String res : Arrays.asList(arrear, expired)) {
                AuditResourceDeleteProtocol audit = new AuditResourceDeleteProtocol();
                audit.setPin(pin);
                audit.setAppCode("taltevik");
                audit.setServiceCode("ip");
                audit.setResourceId(res);
                audit.setOpType(11);
                orderService.adminAudit4ResourceDelete(audit);
            }
            // The order is read again because the audit replaced the current record; after the
            // audit, the same calls delete both resources.
            assertTrue(orderService.updateArrearState(orderService.getOrder(pin, arrear, "taltevik", "ip"), AeConst.OP_ARREAR_SCHED_DEDUCT));
            assertTrue(orderService.updateExpireState(orderService.getOrder(pin, expired, "taltevik", "ip"), AeConst.OP_EXPIRE_DETECT, null));
        } finally {
            // Reset in finally. The history assertions below run after the flag is off, but they
            // check rows written while it was on.
            flag("sys_ae_audit_flag", 0);
        }
        assertEquals(Arrays.asList(4, 3), history("ip", arrear));
        assertEquals(Arrays.asList(14, 13), history("ip", expired));
    }

    @Test
    void ddosIsHaltedOncePerArrearBillWithItsNotice() {
        String pin = uid("pin");
        String res = uid("ddos");
        price("ddos", 5, "hb", 2, "vo", "0.8");
        // A ddos order is first created through batchCreatOrders; then processOrder runs twice
        // more on the same resource through oneTime.
        BatchOrderProtocol p = new BatchOrderProtocol();
        p.setGuid(uid("guid"));
        p.setPin(pin);
        p.setAppCode("taltevik");
        p.setServiceCode("ddos");
        p.setResourceId(res);
        p.setFormulaMapStr("{\"vo\":10}");
        p.setTime(new Date());
        p.setOrderType(5);
        p.setRegion("hb");
        p.setNetworkOperator(2);
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(p)));
        Order order = oneTime(pin, "ddos", res);
        oneTime(pin, "ddos", res);
        // A scheduled deduction afterwards adds no row; the two halted rows come from the two
        // charges.
        assertTrue(orderService.updateArrearState(order, AeConst.OP_ARREAR_SCHED_DEDUCT));

        List<Long> bills = jdbc.queryForList("SELECT id FROM bill WHERE resource_id = ? AND status = 2 ORDER BY id", Long.class, res);
        // One notice per unpaid bill, in bill-id order: the notice list mirrors the status-2 bill
        // list exactly.
        assertEquals(bills, notices(res).stream().map(n -> ((Number) n.get("bill_id")).longValue()).collect(Collectors.toList()));
        // The resource is halted again for the second arrear bill, which gives two halted rows.
        assertEquals(Arrays.asList(3, 3), history("ddos", res));
        // Each halt sends one message containing bill_state_change.
        assertEquals(2, messages(res).stream().filter(t -> t.contains("bill_state_change")).count());
    }

    @Test
    void cdnNoticesGoThroughTheUserCenter() {
        String pin = uid("pin");
        String res = uid("cdn");
        oneTime(pin, "cdn", res);
        assertEquals(AeConst.ARREAR_HALTED, state("cdn", res));
        // For cdn no arrear_notice row is written; the notice goes through the user center
        // instead, as one website notice with this title and one SMS.
        assertTrue(notices(res).isEmpty());
        assertEquals(Arrays.asList("资源欠费停机通知"), userCenter.getWebsiteNotices().stream().filter(n -> pin.equals(n.getPin()))
                .map(n -> n.getTitle()).collect(Collectors.toList()));
        List<String> sms = userCenter.getOutSiteNotices().stream().filter(n -> pin.equals(n.getPin()))
                .map(n -> n.getSmsContent()).collect(Collectors.toList());
        assertEquals(1, sms.size());
        // The SMS text names the pin and the service.
        assertTrue(sms.get(0).contains(pin) && sms.get(0).contains("CDN"));
    }

    @Test
    void expiryHaltsThenDeletesAndRefusesFurtherMoves() {
        String pin = uid("pin");
        String res = uid("ip");
        Order order = monthly(pin, res, 70);
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null));
        // Detection on an order whose end has passed halts the resource.
        assertEquals(AeConst.EXPIRED_HALTED, state("ip", res));
        assertTrue(messages(res).get(0).contains("EXPIRE_STOP"));
        // The expiry notice stores the order's end time.
        assertEquals(order.getEndTime(), notices(res).get(0).get("expire_time"));
        // A second detection within the keeping days adds no row.
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null));
        assertEquals(Arrays.asList(13), history("ip", res));

        age(res, 7);
        // Past the keeping days, detection deletes the resource, sends EXPIRE_DESTROY and writes a
        // second notice.
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null));
        assertEquals(Arrays.asList(14, 13), history("ip", res));
        assertTrue(messages(res).get(1).contains("EXPIRE_DESTROY"));
        assertEquals(Arrays.asList(13, 14), notices(res).stream().map(n -> ((Number) n.get("state")).intValue())
                .collect(Collectors.toList()));
        // The valid order record is marked deleted together with the state.
        assertEquals(1, jdbc.queryForObject("SELECT is_deleted FROM orders WHERE resource_id = ? AND is_valid = 1",
                Integer.class, res).intValue());

        // deleted: neither detection nor renewal moves it
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null));
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_RENEW, order));
        assertEquals(Arrays.asList(14, 13), history("ip", res));
        // Still only the two messages, for the halt and the deletion.
        assertEquals(2, messages(res).size());
    }

    @Test
    void renewalAfterExpiryAndWhiteListedExpiry() {
        String pin = uid("pin");
        String res = uid("ip");
        Order order = monthly(pin, res, 40);
        // The end time is saved before the renewal for the lookups below.
        Date end = order.getEndTime();
        // renewed with no expiry recorded: the missing expiry is added at the old end, then the good state
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_RENEW, order));
        // A limit one minute after the end finds the inserted expiry row, while one minute before
        // finds nothing, which pins its state_time to the old end exactly.
        AeState missing = orderService.getLastAeStateByLimitTime("taltevik", "ip", res, "hb", new Date(end.getTime() + 60000));
        assertEquals(AeConst.EXPIRED, missing.getState());
        assertEquals(AeConst.OP_EXPIRE_RENEW_DETECT, missing.getOp());
        assertEquals(end, missing.getStateTime());
        assertNull(orderService.getLastAeStateByLimitTime("taltevik", "ip", res, "hb", new Date(end.getTime() - 60000)));
        // The good row written by the renewal points back to the inserted expiry row.
        assertEquals(missing.getId(), orderService.getAeState("taltevik", "ip", res, "hb").getPrevId());

        userCenter.addToWhiteList(pin);
        // Detection for a white-listed pin delays the resource instead of halting it and sends no
        // message.
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null));
        assertEquals(AeConst.EXPIRED_DELAYED, state("ip", res));
        assertTrue(messages(res).isEmpty());
        userCenter.removeFromWhiteList(pin);
        // Once off the list, detection halts and sends EXPIRE_STOP as the first message; the
        // renewal then restores the resource and sends START.
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null));
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_RENEW, order));
        // Newest first: the second restore, the halt, the delay, the first restore and the
        // inserted expiry.
        assertEquals(Arrays.asList(1, 13, 17, 1, 12), history("ip", res));
        assertEquals(Arrays.asList(true, true), Arrays.asList(messages(res).get(0).contains("EXPIRE_STOP"),
                messages(res).get(1).contains("START")));
    }

    @Test
    void adminSetsMappedStatesAndRefusesOthers() {
        String pin = uid("pin");
        String res = uid("ip");
        // With no order for the resource, the admin call reports not found before any state is
        // checked.
        assertEquals(AeConst.ERROR_ORDER_NOT_FOUND,
                orderService.adminSetAeState("taltevik", "ip", res, "hb", pin, AeConst.ADMIN_DELETED));
        Order order = oneTime(pin, "ip", res);
        AeState halted = orderService.getAeState("taltevik", "ip", res, "hb");
        // From an arrear halt, the admin halted and exempted states and the raw value 22 are all
        // refused.
        for (int refused : new int[] {AeConst.ADMIN_HALTED, AeConst.ADMIN_EXEMPTED, 22}) {
            assertEquals(AeConst.ERROR_ORDER_WRONG_STATE, orderService.adminSetAeState("taltevik", "ip", res, "hb", pin, refused));
        }
        // The refusals wrote nothing.
        assertEquals(Arrays.asList(3), history("ip", res));
        assertEquals(AeConst.ERROR_SUCCESS, orderService.adminSetAeState("taltevik", "ip", res, "hb", pin, AeConst.ADMIN_DELETED));
        AeState deleted = orderService.getAeState("taltevik", "ip", res, "hb");
        assertEquals(AeConst.ARREAR_DELETED, deleted.getState());
        assertEquals(AeConst.OP_ADMIN, deleted.getOp());
        assertEquals(halted.getId(), deleted.getPrevId());
        // The admin row keeps the halted row's state_time rather than the time of the call, and it
        // keeps the same order id.
        assertEquals(halted.getStateTime(), deleted.getStateTime());
        assertEquals(order.getId().longValue(), deleted.getOrderId());

        // an expired resource: the admin state maps onto the expiry states; a paid resource has none to leave
        String res2 = uid("ip");
        Order order2 = monthly(pin, res2, 70);
        // A paid monthly order with no expiry recorded has no state to leave, so the admin call is
        // refused. After detection it succeeds, and the admin deleted state maps to the expiry
        // deletion on top of the expiry halt.
        assertEquals(AeConst.ERROR_ORDER_WRONG_STATE, orderService.adminSetAeState("taltevik", "ip", res2, "hb", pin, AeConst.ADMIN_DELETED));
        assertTrue(orderService.updateExpireState(order2, AeConst.OP_EXPIRE_DETECT, null));
        assertEquals(AeConst.ERROR_SUCCESS, orderService.adminSetAeState("taltevik", "ip", res2, "hb", pin, AeConst.ADMIN_DELETED));
        assertEquals(Arrays.asList(14, 13), history("ip", res2));
    }

    @Test
    void queriesReadCurrentStatesAndExpiryFollowsTheOrder() {
        String pin = uid("pin");
        String expired = uid("ip");
        String arrear = uid("ip");
        // Three resources of one pin: one in an arrear halt, one in an expiry halt whose rows are
        // aged by 3 days, and one running monthly order with no state.
        oneTime(pin, "ip", arrear);
        Order order = monthly(pin, expired, 70);
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null));
        age(expired, 3);
        String running = uid("ip");
        monthly(pin, running, 10);

        // isResourceExpired is true for the expiry halt and false for a running order, an arrear
        // halt and a resource with no order.
        assertTrue(orderService.isResourceExpired("taltevik", "ip", expired, "hb"));
        assertFalse(orderService.isResourceExpired("taltevik", "ip", running, "hb"));
        assertFalse(orderService.isResourceExpired("taltevik", "ip", arrear, "hb"));
        assertFalse(orderService.isResourceExpired("taltevik", "ip", uid("ip"), "hb"));
        // each kind of query sees only its own kind of state
        assertNull(orderService.getAeStateByType("taltevik", "ip", expired, "hb", AeConst.ARREAR_TYPE));
        assertEquals(AeConst.EXPIRED_HALTED, orderService.getAeStateByType("taltevik", "ip", expired, "hb", AeConst.EXPIRED_TYPE).getState());
        assertNull(orderService.getAeStateByType("taltevik", "ip", arrear, "hb", AeConst.EXPIRED_TYPE));
        // A resource with no state rows gives null rather than an empty list.
        assertNull(orderService.getAeStateHistory("taltevik", "ip", running, "hb"));

        Map<String, Object> m = new HashMap<>();
        m.put("pin", pin);
        // Counting by pin sees the two resources that have a state; the running one has none.
        assertEquals(2, orderService.getAeStateCountByParams(m));
        m.put("aeStates", Arrays.asList(AeConst.ARREAR_HALTED, AeConst.ARREAR_DELETED));
        assertEquals(Arrays.asList(arrear), resources(orderService.getAeStateListByParams(m)));
        m.remove("aeStates");
        // aeDaysMin 2 keeps the expired resource, whose state is 3 days old, and drops the fresh
        // arrear halt.
        m.put("aeDaysMin", 2);
        assertEquals(Arrays.asList(expired), resources(orderService.getAeStateListByParams(m)));
        m.remove("aeDaysMin");
        // aeDaysMax 1 keeps just the fresh arrear halt.
        m.put("aeDaysMax", 1);
        assertEquals(1, orderService.getAeStateCountByParams(m));
        m.remove("aeDaysMax");
        // With start 0 and size 1, one row comes back: the expired resource.
        m.put("start", 0);
        m.put("size", 1);
        assertEquals(Arrays.asList(expired), resources(orderService.getAeStateListByParams(m)));
    }

    /**
     * Maps state rows to resource ids, keeping the order the service returned.
     */
    private static List<String> resources(List<AeState> list) {
        return list.stream().map(AeState::getResourceId).collect(Collectors.toList());
    }

    @Test
    void stateChangesAreCommittedBeforeTheLockIsReleased() {
        String pin = uid("pin");
        String arrear = uid("ip");
        Order unpaid = oneTime(pin, "ip", arrear);
        jdbc.update("UPDATE bill SET status = 1 WHERE resource_id = ?", arrear);
        String expired = uid("ip");
        Order old = monthly(pin, expired, 70);
        // each resource message notes, when its state change commits, whether the resource's lock is still held
        List<Integer> heldAtCommit = new ArrayList<>();
        // The field is set on the target behind the Spring proxy, because that is the object whose
        // resourceService the service code uses.
        Object target = AopTestUtils.getTargetObject(orderService);
        ResourceService resources = (ResourceService) ReflectionTestUtils.getField(target, "resourceService");
        // The lambda delegates to the real service and then registers an afterCommit callback.
        // registerSynchronization needs active transaction synchronization; without it Spring
        // throws IllegalStateException and the update fails.
        ReflectionTestUtils.setField(target, "resourceService", (ResourceService) (p, s, res, region, action) -> {
            resources.manageResource(p, s, res, region, action);
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    try {
                        // The children of the lock path are the mutex's lock nodes, so one child
                        // at commit means the service still holds the lock.
                        heldAtCommit.add(zookeeperInit.getClient().getChildren().forPath(AeConst.LOCK_AE_STATE_UPDATE + res).size());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        });
        try {
            // The bill is already paid, so the recharge deduction restores the halted resource and
            // sends a resource message, while the expire detection halts the other resource.
            assertTrue(orderService.updateArrearState(unpaid, AeConst.OP_ARREAR_RECHARGE_DEDUCT));
            assertTrue(orderService.updateExpireState(old, AeConst.OP_EXPIRE_DETECT, null));
        } finally {
            // Restored in finally, so later scenarios use the real service.
            ReflectionTestUtils.setField(target, "resourceService", resources);
        }
        // One check per resource message, and both changes saw the lock still held when they
        // committed.
        assertEquals(Arrays.asList(1, 1), heldAtCommit);
        assertEquals(Arrays.asList(1, 3), history("ip", arrear));
        assertEquals(Arrays.asList(13), history("ip", expired));
    }

    @Test
    void aHeldLockFailsTheCallAndMovesNothing() throws Exception {
        String pin = uid("pin");
        String res = uid("ip");
        Order order = monthly(pin, res, 70);
        // The exact message the service raises when it cannot take the lock; the key joins the
        // lock name and the resource id with an underscore.
        String message = "don't get lock key=" + LockKey.ae_state_update_lock.value + "_" + res;
        // A separate Curator client takes the same mutex as another process would;
        // try-with-resources closes it afterwards.
        try (CuratorFramework other = CuratorFrameworkFactory.newClient(zookeeper().getConnectString(), new RetryOneTime(100))) {
            other.start();
            // Same path as the service's lock for this resource, so the service cannot acquire it.
            InterProcessMutex held = new InterProcessMutex(other, AeConst.LOCK_AE_STATE_UPDATE + res);
            assertTrue(held.acquire(5, TimeUnit.SECONDS));
            try {
                // Each of the three entry points fails with the lock message.
                assertEquals(message, assertThrows(RuntimeException.class,
                        () -> orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null)).getMessage());
                assertEquals(message, assertThrows(RuntimeException.class,
                        () -> orderService.updateArrearState(order, AeConst.OP_ARREAR_SCHED_DEDUCT)).getMessage());
                assertEquals(message, assertThrows(RuntimeException.class,
                        () -> orderService.adminSetAeState("taltevik", "ip", res, "hb", pin, AeConst.ADMIN_DELETED)).getMessage());
                // Nothing was written while the lock was held.
                assertTrue(history("ip", res).isEmpty());
            } finally {
                held.release();
            }
        }
        // Once the lock is released, the same detection halts the order.
        assertTrue(orderService.updateExpireState(order, AeConst.OP_EXPIRE_DETECT, null));
        assertEquals(Arrays.asList(13), history("ip", res));
    }
}
