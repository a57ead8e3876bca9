/*
 * Serializable class with no fields, so instances carry no data.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class ExtraInfoVo implements Serializable {
}
