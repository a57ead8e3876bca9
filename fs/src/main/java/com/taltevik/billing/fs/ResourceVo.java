/*
 * Empty serializable class; nothing is set or read on it.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class ResourceVo implements Serializable {
}
