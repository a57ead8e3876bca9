/*
 * Serializable type with an empty body and no state.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class BatchPriceProtocol implements Serializable {
}
