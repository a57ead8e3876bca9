/*
 * Generic subclass of ReturnResponse that adds no members; T must be Serializable.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class Response<T extends Serializable> extends ReturnResponse<T> {
}
