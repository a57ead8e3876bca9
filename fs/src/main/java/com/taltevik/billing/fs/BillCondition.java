/*
 * Empty serializable class whose instances carry no values.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class BillCondition implements Serializable {
}
