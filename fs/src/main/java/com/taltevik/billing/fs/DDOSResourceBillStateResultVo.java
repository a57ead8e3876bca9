/*
 * Empty serializable type; instances carry no result values.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class DDOSResourceBillStateResultVo implements Serializable {
}
