/*
 * Seeds the ip prices only when none are present, so reruns add no duplicate rows, and credits the
 * user before ordering. After the order it prints the stored order, its last bill and the
 * remaining balance.
 */
package com.taltevik.billing.example;

import com.taltevik.billing.common.Constant;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.service.BillService;
import com.taltevik.billing.service.OrderService;
import com.taltevik.uc.stub.InMemoryUserCenter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 示例：加载 spring-config.xml，经 OrderService.processOrder 下一个一次性（按次）订单，再读回订单和账单
 */
public class OneTimeOrderExample {

    public static void main(String[] args) {
        // try-with-resources closes the context and its beans when main returns or throws.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring-config.xml")) {
            OrderService orderService = context.getBean(OrderService.class);
            // Fetched by bean name as well as by type, so this named BillService is the one used.
            BillService billService = context.getBean("defaultBillServiceTemplate", BillService.class);
            InMemoryUserCenter userCenter = context.getBean(InMemoryUserCenter.class);
            JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));

            String pin = "example_user";
            // Each run gets a new resource id: ip- plus the first 8 characters of a random UUID.
            String resourceId = "ip-" + UUID.randomUUID().toString().substring(0, 8);
            String guid = UUID.randomUUID().toString();

            // 公网IP 按次计费的单价：每 GB 流量 0.8，每天 0.2
            if (jdbc.queryForObject("SELECT COUNT(*) FROM price WHERE service_code = 'ip' AND order_type = 5"
                    + " AND region = 'hb' AND network_operator = 2", Integer.class) == 0) {
                // Runs only when the count is 0. Both rows share service ip, order type 5, region
                // hb and operator 2, and they differ by alias.
                jdbc.update("INSERT INTO price (app_code, service_code, order_type, region, network_operator, alias, price, status)"
                        + " VALUES ('taltevik', 'ip', 5, 'hb', 2, 'vo', 0.8, 1), ('taltevik', 'ip', 5, 'hb', 2, 'cf', 0.2, 1)");
            }
            userCenter.recharge(pin, new BigDecimal("100"));

            OrderProtocol protocol = new OrderProtocol();
            // The formula JSON keys vo and cf match the aliases of the two seeded price rows. The
            // protocol object passed in is empty.
            boolean created = orderService.processOrder(protocol, guid, resourceId, pin, "taltevik", "ip", "create",
                    new Date(), "{\"vo\":10,\"cf\":1}", Constant.ORDER_TYPE_ONETIME, "hb", Constant.NETWORK_BGP, null);
            System.out.println("processOrder: " + created);

            Order order = orderService.getOrder(pin, resourceId, "taltevik", "ip");
            System.out.println("order: " + order);
            // getOrder may return null; in that case the bill lookup is skipped and null is
            // printed.
            Bill bill = order == null ? null : billService.getLastBill(order.getId());
            System.out.println("bill:  " + bill);
            System.out.println("balance of " + pin + ": " + userCenter.getBalance(pin));
        }
    }
}
