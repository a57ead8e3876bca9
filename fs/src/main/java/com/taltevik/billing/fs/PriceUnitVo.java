/*
 * Serializable class with an empty body and no stored values.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class PriceUnitVo implements Serializable {
}
