// Stands in for the user center's client type PaginatedArrayList (com.taltevik.uc is an outside system).
package com.taltevik.uc.vo;

import java.io.Serializable;

public class PaginatedArrayList<T> implements Serializable {
}
