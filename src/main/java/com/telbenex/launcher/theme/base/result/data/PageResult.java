/*
 * Base of ItemPageResult and the result type ThemeListLoader passes to its callbacks. The stored
 * list is never handed out, only copies of it.
 */
package com.telbenex.launcher.theme.base.result.data;

import com.telbenex.launcher.theme.base.result.ResultItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ResultItems and whether the server has a page after it.
 */
public class PageResult {
    private final List<ResultItem> items;
    private final boolean hasNextPage;

    public PageResult(List<ResultItem> items, boolean hasNextPage) {
        this.items = items;
        this.hasNextPage = hasNextPage;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    /**
     * A fresh list on each call: callers take items off it.
     */
    public List getItems() {
        return new ArrayList<>(items);
    }
}
