/*
 * Empty serializable type with no item values.
 */
package com.taltevik.billing.fs.newbilling.vo;

import java.io.Serializable;

public class ConsumeBillQueryResultItem implements Serializable {
}
