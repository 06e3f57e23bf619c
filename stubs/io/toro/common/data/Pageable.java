/*
 * Stand-in for the maker's common data package, which can't be had here: only what this library
 * and its callers use.
 */
package io.toro.common.data;

/**
 * Asks for the page that starts at an offset and holds at most a page size of items.
 */
public final class Pageable {

    private final long offset;
    private final int pageSize;

    public Pageable(long offset, int pageSize) {
        this.offset = offset;
        this.pageSize = pageSize;
    }

    public long getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }
}
