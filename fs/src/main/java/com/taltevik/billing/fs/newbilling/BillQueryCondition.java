/*
 * Serializable class with no fields, so it sets no conditions.
 */
package com.taltevik.billing.fs.newbilling;

import java.io.Serializable;

public class BillQueryCondition implements Serializable {
}
