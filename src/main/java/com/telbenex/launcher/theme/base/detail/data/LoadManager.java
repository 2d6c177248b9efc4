/*
 * Serves theme lists by theme key, either from a per-key cache or through DataRequest.fetchAsync,
 * with each reply parsed by ListResult.parse. The cache holds one cumulative ListResult per key,
 * whose page is the last page merged into it. loadingMore marks keys that have a LoadMore in
 * flight, so repeated triggers send only one request. The callback receives only the newly fetched
 * page, while the cache keeps every page.
 */
package com.telbenex.launcher.theme.base.detail.data;

import android.net.Uri;

import com.telbenex.launcher.theme.base.detail.ThemeInfo;
import com.telbenex.launcher.theme.base.result.data.DataRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Loads the themes related to a theme key from the theme-list server, page by page, and keeps
 * the pages loaded so far per key. Called and answered on the main thread.
 */
public class LoadManager {
    /**
     * Sent as the size parameter of every request.
     */
    private static final int PAGE_SIZE = 9;
    private static LoadManager instance;

    /**
     * One merged entry per key; a first-page load replaces it, and a LoadMore extends it.
     */
    private final Map<String, ListResult> cache = new HashMap<>();
    private final Set<String> loadingMore = new HashSet<>();

    /**
     * Created on first call and then shared, so the cache outlives any one screen.
     */
    public static LoadManager getInstance() {
        if (instance == null) {
            instance = new LoadManager();
        }
        return instance;
    }

    /**
     * The themes loaded so far for themeKey, or null.
     */
    public LoadResult getCache(String themeKey) {
        return cache.get(themeKey);
    }

    /**
     * LoadCache: the themes held for themeKey, else its first page from the network; LoadMore: the
     * next page (ignored while one is loading; after the last page an empty one).
     */
    public void load(final DataLoader.DataCallback<LoadResult> cb, DataLoader.LoadType type,
                     final String themeKey) {
        final ListResult held = cache.get(themeKey);
        // A LoadMore with nothing cached leaves more false and falls through as a first-page load,
        // just like a LoadCache miss.
        final boolean more = type == DataLoader.LoadType.LoadMore && held != null;
        if (type == DataLoader.LoadType.LoadCache && held != null) {
            cb.onLoadComplete(null, held);
            return;
        }
        // more is true only when held exists, so held is not null in these branches. The empty
        // result keeps the held page number and hasMore false.
        if (more && !held.isHasMore()) {
            cb.onLoadComplete(null, new ListResult(new ArrayList<ThemeInfo>(), false, held.page));
            return;
        }
        // Set.add returns false when the key is already present, so this one call both detects a
        // pending LoadMore and claims the slot. The duplicate request is dropped with no callback.
        // First-page loads are not de-duplicated.
        if (more && !loadingMore.add(themeKey)) {
            return;
        }
        // For example, a cache holding pages 1 and 2 has page 2, so the request asks for page 3.
        final int page = more ? held.page + 1 : 1;
        DataRequest.fetchAsync("key=" + Uri.encode(themeKey) + "&page=" + page + "&size=" + PAGE_SIZE,
                new DataRequest.PageCallback() {
                    @Override
                    public void onPage(JSONObject result) {
                        // The in-flight mark is cleared before the null check, so a failed
                        // LoadMore can be tried again.
                        if (more) {
                            loadingMore.remove(themeKey);
                        }
                        if (result == null) {
                            cb.onLoadFailed(null, -1, null);
                            return;
                        }
                        // parse tags the page with the number that was requested.
                        ListResult pageResult = ListResult.parse(result, page);
                        List<ThemeInfo> all = new ArrayList<>();
                        // Only a LoadMore appends to the items held when the request was sent. For
                        // example, 9 held plus 9 new gives 18 in the cache.
                        if (more) {
                            all.addAll(held.items);
                        }
                        all.addAll(pageResult.items);
                        // The cached entry takes hasMore from the newest page, which is what the
                        // next LoadMore checks.
                        cache.put(themeKey, new ListResult(all, pageResult.isHasMore(), page));
                        // The callback gets just the new page, while getCache returns the merged
                        // list.
                        cb.onLoadComplete(result, pageResult);
                    }
                });
    }
}
