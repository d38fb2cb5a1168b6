package com.valdavio.littleant.utils;

/**
 * One page of a paged list: the page asked for (from 1), its size and, once the server has
 * answered, how many pages there are.
 */
public class Pagination {

    private int pageNo = 1;
    private int pageSize = 20;
    private int pageCount;

    public Pagination() {
    }

    public Pagination(int pageSize) {
        this.pageSize = pageSize;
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

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
