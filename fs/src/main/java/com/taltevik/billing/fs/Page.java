/*
 * Generic serializable class with no fields; T is not used in its body.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class Page<T> implements Serializable {
}
