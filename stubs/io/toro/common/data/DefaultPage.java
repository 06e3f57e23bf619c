/*
 * Stand-in for the maker's common data package, which can't be had here: only what this library
 * and its callers use.
 */
package io.toro.common.data;

import java.util.List;

/**
 * A page holding the content that answers a Pageable, and the total of the whole listing.
 */
public final class DefaultPage<T> implements Page<T> {

    private final List<T> content;
    private final long total;

    public DefaultPage(List<T> content, Pageable pageable, long total) {
        this.content = content;
        this.total = total;
    }

    @Override
    public List<T> getContent() {
        return content;
    }

    @Override
    public long getTotal() {
        return total;
    }
}
