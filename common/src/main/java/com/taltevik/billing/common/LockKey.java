/*
 * Names the lock kinds. ZKLock puts value into the path /taltevik_billing/value_id, giving each
 * constant its own lock per id.
 */
package com.taltevik.billing.common;

public enum LockKey {

    /**
     * 每日扫表任务锁
     */
    daily_task_lock("daily_task_lock"),

    /**
     * 订单操作锁
     */
    order_lock("order_lock"),


    deductMoney_task_lock("deductMoney_task_lock"),

    /**
     * 资源 A/E 状态更新锁，后接资源 id
     */
    ae_state_update_lock("lock_resource_ae_state_update"),

    empty_lock("");

    public String value;

    LockKey(String value) {
        this.value = value;
    }

}
