/*
 * Checks that the batch resource-id updates of OrderService and BillService move all rows of one
 * resource (order, A/E state, arrear notice and bill) to a new resource id, and that they leave
 * other resources alone. Each test builds its rows with unpaidOrder and reads them back with the
 * get*ByParametes lookups. It then edits the resource id on those fetched objects and writes them
 * with the matching batchUpdate*ResourceId call. The tests share the Spring context and database
 * of BillingTestBase and keep apart through the ids made by uid.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.ArrearNotice;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.OrderProtocol;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 资源迁移到新的资源 id（订单、A/E 状态、欠费通知、账单）
 */
class ResourceMoveTest extends BillingTestBase {

    @Autowired
    private OrderService orderService;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    /** an "ip" one-time order of a pin without money: the order, its unpaid bill, the halted A/E state and its arrear notice */
    private void unpaidOrder(String pin, String resourceId) {
        // Both unit prices use the same "ip", 5, "hb" and 2 that processOrder receives below. No
        // recharge is made for the pin, unlike the orders of UsageDataTest, and the first test
        // finds one bill, one arrear notice and A/E state 3 for such an order.
        price("ip", 5, "hb", 2, "vo", "0.8");
        price("ip", 5, "hb", 2, "cf", "0.2");
        // assertTrue makes a refused order stop the test here, not at a later lookup that would
        // only find nothing.
        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), resourceId, pin, "taltevik", "ip",
                "create", new Date(), "{\"vo\":10,\"cf\":1}", 5, "hb", 2, null));
    }

    /**
     * Sorting the ids lets two lists of the same rows compare equal whatever order the lookups
     * return them in; a null id would make sorted() throw a NullPointerException.
     */
    private static <T> List<Long> ids(List<T> rows, Function<T, Long> id) {
        return rows.stream().map(id).sorted().collect(Collectors.toList());
    }

    @Test
    void rowsOfAResourceMoveToTheNewResourceId() {
        // All three ids share one pin. oldId is moved to newId, and otherId is a second resource
        // that must stay where it is.
        String pin = uid("pin");
        String oldId = uid("ip");
        String newId = uid("ip");
        String otherId = uid("ip");
        unpaidOrder(pin, oldId);
        unpaidOrder(pin, otherId);

        // A snapshot of the old resource's rows in region "hb". These same objects are edited and
        // written back below, so their ids are what the later checks compare.
        List<Order> orders = orderService.getAllOrderListByParametes(pin, "taltevik", "ip", oldId, "hb");
        List<AeState> states = orderService.getAllAeStateByParametes(pin, "taltevik", "ip", oldId, "hb");
        List<ArrearNotice> notices = orderService.getAllArrearNoticeByParametes(pin, "taltevik", "ip", oldId, "hb");
        List<Bill> bills = billService.getAllBillListByParametes(pin, "taltevik", "ip", oldId);
        assertEquals(1, orders.size());
        // One order per unpaid resource. Its notice and bill both carry the order's id, which is
        // what ties the four kinds of row together.
        assertEquals(3, states.get(0).getState());
        assertEquals(orders.get(0).getId(), notices.get(0).getOrderId());
        assertEquals(orders.get(0).getId(), bills.get(0).getOrderId());
        assertEquals(List.of(1, 1, 1), List.of(states.size(), notices.size(), bills.size()));
        // A region with no rows gives null, not an empty list, from the OrderService lookups; the
        // bill lookup gives an empty list instead, as the check on the old bills further down
        // shows.
        assertNull(orderService.getAllOrderListByParametes(pin, "taltevik", "ip", oldId, "hd"));

        // Only the in-memory objects change here; nothing reaches the database until the batch
        // updates, and each update reports success with true.
        orders.forEach(o -> o.setResourceId(newId));
        states.forEach(s -> s.setResourceId(newId));
        notices.forEach(n -> n.setResourceId(newId));
        bills.forEach(b -> b.setResourceId(newId));
        assertTrue(orderService.batchUpdateOrderResourceId(orders));
        assertTrue(orderService.batchUpdateAeStateResourceId(states));
        assertTrue(orderService.batchUpdateArrearNoticeResourceId(notices));
        assertTrue(billService.batchUpdateBillResourceId(bills));

        // The same ids, not new ones, now answer to newId, so the rows were moved rather than
        // copied.
        assertEquals(ids(orders, Order::getId),
                ids(orderService.getAllOrderListByParametes(pin, "taltevik", "ip", newId, "hb"), Order::getId));
        assertEquals(ids(states, AeState::getId),
                ids(orderService.getAllAeStateByParametes(pin, "taltevik", "ip", newId, "hb"), AeState::getId));
        assertEquals(ids(notices, ArrearNotice::getId),
                ids(orderService.getAllArrearNoticeByParametes(pin, "taltevik", "ip", newId, "hb"), ArrearNotice::getId));
        assertEquals(ids(bills, Bill::getId),
                ids(billService.getAllBillListByParametes(pin, "taltevik", "ip", newId), Bill::getId));
        assertEquals(newId, orderService.getOrder(pin, newId, "taltevik", "ip").getResourceId());

        // Nothing is left under the old id: the OrderService lookups give null again, and the bill
        // lookup gives an empty list.
        assertNull(orderService.getAllOrderListByParametes(pin, "taltevik", "ip", oldId, "hb"));
        assertNull(orderService.getAllAeStateByParametes(pin, "taltevik", "ip", oldId, "hb"));
        assertNull(orderService.getAllArrearNoticeByParametes(pin, "taltevik", "ip", oldId, "hb"));
        assertTrue(billService.getAllBillListByParametes(pin, "taltevik", "ip", oldId).isEmpty());
        // the other resource of the same pin stays where it was
        assertEquals(1, orderService.getAllOrderListByParametes(pin, "taltevik", "ip", otherId, "hb").size());
        assertEquals(1, billService.getAllBillListByParametes(pin, "taltevik", "ip", otherId).size());
    }

    @Test
    void emptyBatchesPassAndFailedUpdatesAreReported() {
        // All four update methods accept an empty batch and report it as a success.
        assertTrue(orderService.batchUpdateOrderResourceId(Collections.emptyList()));
        assertTrue(orderService.batchUpdateAeStateResourceId(Collections.emptyList()));
        assertTrue(orderService.batchUpdateArrearNoticeResourceId(Collections.emptyList()));
        assertTrue(billService.batchUpdateBillResourceId(Collections.emptyList()));

        String pin = uid("pin");
        String resourceId = uid("ip");
        unpaidOrder(pin, resourceId);
        // a resource id longer than the column is refused by the database
        String tooLong = String.join("", Collections.nCopies(20, resourceId));
        // These rows are fetched fresh for this resource and then given the too-long id; bills
        // take no part in this failing half.
        List<Order> orders = orderService.getAllOrderListByParametes(pin, "taltevik", "ip", resourceId, "hb");
        List<AeState> states = orderService.getAllAeStateByParametes(pin, "taltevik", "ip", resourceId, "hb");
        List<ArrearNotice> notices = orderService.getAllArrearNoticeByParametes(pin, "taltevik", "ip", resourceId, "hb");
        orders.forEach(o -> o.setResourceId(tooLong));
        states.forEach(s -> s.setResourceId(tooLong));
        notices.forEach(n -> n.setResourceId(tooLong));
        // A refused update comes back as false rather than as an exception.
        assertFalse(orderService.batchUpdateOrderResourceId(orders));
        assertFalse(orderService.batchUpdateAeStateResourceId(states));
        assertFalse(orderService.batchUpdateArrearNoticeResourceId(notices));
        // The stored rows still answer to the old id, so the failed batches changed nothing in the
        // database, although the fetched objects now hold the long id.
        assertEquals(1, orderService.getAllOrderListByParametes(pin, "taltevik", "ip", resourceId, "hb").size());
        assertEquals(1, orderService.getAllAeStateByParametes(pin, "taltevik", "ip", resourceId, "hb").size());
    }
}
