/*
 * Runs a callback under a ZooKeeper mutex that Curator builds from the injected ZookeeperInit
 * client, with one lock path per key and id. The lock is released in finally whenever this process
 * holds it. Every failure is logged and rethrown as a RuntimeException.
 */
package com.taltevik.billing.common;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZKLock {

    private static final Logger logger = LoggerFactory.getLogger(ZKLock.class);

    @Autowired(required = false)
    private ZookeeperInit zookeeperInit;

    /**
     * 等待锁获取的超时时间（毫秒）
     */
    private long time = 10;

    public <T> T run(LockKey key, String id, LockSupplier<T> supplier) {
        InterProcessMutex lock = null;
        try {
            // For example, order_lock with id 42 locks /taltevik_billing/order_lock_42.
            String path = String.format("/taltevik_billing/%s_%s", key.value, id);
            lock = new InterProcessMutex(zookeeperInit.getClient(), path);
            // Waits at most 10 ms. A timeout throws, and the catch below logs it and rewraps it
            // with the same message.
            if (!lock.acquire(time, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("don't get lock key=" + key.value + "_" + id);
            }
            return supplier.get();
        } catch (Exception e) {
            logger.error("lock error:" + e.getMessage() + " key=" + key.value + "_" + id, e);
            throw new RuntimeException(e.getMessage());
        } finally {
            try {
                if (null!=lock && lock.isAcquiredInThisProcess()){
                    lock.release();
                }
            } catch (Exception e) {
                logger.error("finally release lock failed key:" + key.value + "_" + id, e);
                throw new RuntimeException(e.getMessage());
            }
        }
    }


}
