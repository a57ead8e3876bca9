/*
 * Declares no fields or methods, so every instance carries no data.
 */
package com.taltevik.billing.fs.vo;

import java.io.Serializable;

public class BatchRenewalPriceQueryCondition implements Serializable {
}
