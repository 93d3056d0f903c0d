/*
 * Both fields are set once in the constructor; totalCount can be larger than list.size() when more
 * pages exist.
 */
package ru.lanneria.radio.network.responses;

import java.util.List;

/**
 * One page of a list answer and the server's count of all items.
 */
public class ListResponse<T> {
    public final List<T> list;
    public final int totalCount;

    public ListResponse(List<T> list, int totalCount) {
        this.list = list;
        this.totalCount = totalCount;
    }
}
