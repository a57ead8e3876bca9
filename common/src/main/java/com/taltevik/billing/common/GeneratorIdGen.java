/*
 * Builds order numbers: 17-digit local time to the millisecond plus a four-digit counter shared by
 * the whole process.
 */
package com.taltevik.billing.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 订单号生成：毫秒时间 + 进程内序号
 */
public class GeneratorIdGen {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    public static String getOrderMid() {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        // The counter is taken mod 10000 and zero-padded, so the 10001st call appends 0001.
        return time + String.format("%04d", SEQUENCE.incrementAndGet() % 10000);
    }
}
