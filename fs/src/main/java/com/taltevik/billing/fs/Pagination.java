/*
 * Paging values with a one-based page number; getStart turns them into a zero-based row offset.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

/**
 * 分页参数
 */
public class Pagination implements Serializable {

    /**
     * 页码，从1开始
     */
    private int pageNo;

    /**
     * 每页条数
     */
    private int pageSize;

    /**
     * 总条数
     */
    private int totalCount;

    /**
     * Values are stored as given, and totalCount plays no part in getStart.
     */
    public Pagination(int pageNo, int pageSize, int totalCount) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
    }

    /**
     * 当前页第一条记录的偏移量
     */
    public int getStart() {
        // For example, pageNo 3 and pageSize 20 give (3 - 1) * 20 = 40. pageNo 1 gives 0, and
        // pageNo 0 gives -20.
        return (pageNo - 1) * pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public String toString() {
        return "Pagination{" +
                "pageNo=" + pageNo +
                ", pageSize=" + pageSize +
                ", totalCount=" + totalCount +
                '}';
    }
}
