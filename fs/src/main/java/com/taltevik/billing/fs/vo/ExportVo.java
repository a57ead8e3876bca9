/*
 * Empty serializable type: no fields, accessors or behaviour are declared here.
 */
package com.taltevik.billing.fs.vo;

import java.io.Serializable;

public class ExportVo implements Serializable {
}
