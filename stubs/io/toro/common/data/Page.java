/*
 * Stand-in for the maker's common data package, which can't be had here: only what this library
 * and its callers use.
 */
package io.toro.common.data;

import java.util.List;

/**
 * One page of a listing, with the total count of the whole listing.
 */
public interface Page<T> {

    List<T> getContent();

    long getTotal();
}
