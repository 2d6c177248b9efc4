/*
 * Base result carrying the ThemeInfo items of a load; ListResult adds paging to it, and
 * LoadManager reads items directly to merge pages.
 */
package com.telbenex.launcher.theme.base.detail.data;

import com.telbenex.launcher.theme.base.detail.ThemeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Themes of a load.
 */
public class LoadResult {
    protected final List<ThemeInfo> items;

    public LoadResult(List<ThemeInfo> items) {
        this.items = items;
    }

    /**
     * A fresh list on each call: the adapter takes items off it.
     */
    public List getItems() {
        return new ArrayList<>(items);
    }
}
