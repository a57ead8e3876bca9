/*
 * Empty serializable type with no fields to set or read.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class ConfigVo implements Serializable {
}
