/*
 * Serializable class with no fields; an instance sets no conditions.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class OrderCondition implements Serializable {
}
