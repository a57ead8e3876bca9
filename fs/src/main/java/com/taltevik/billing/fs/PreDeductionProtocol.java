/*
 * Serializable class with no fields or behaviour.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class PreDeductionProtocol implements Serializable {
}
