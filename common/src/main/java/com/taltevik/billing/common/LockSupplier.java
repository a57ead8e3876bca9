/*
 * Callback whose result ZKLock.run returns while holding the lock.
 */
package com.taltevik.billing.common;

public interface LockSupplier<T> {
    T get();
}
