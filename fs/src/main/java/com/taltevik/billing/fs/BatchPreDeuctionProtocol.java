/*
 * Empty serializable class; nothing is carried when an instance is sent.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class BatchPreDeuctionProtocol implements Serializable {
}
