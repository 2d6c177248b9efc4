/*
 * Keeps per-type paging state in parallel maps and fetches pages through DataRequest.fetchAsync,
 * parsing each reply with ItemPageResult.parse. Unlike LoadManager, it caches only the raw first
 * page of each type, so every callback carries a single page and the caller accumulates them.
 * pages and hasMore change only on successful replies and LoadCache hits, and they decide which
 * page the next LoadMore requests.
 */
package com.telbenex.launcher.theme.base.result.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Loads pages of a theme list (by type, e.g. "DATA_HOT") from the theme-list server. Called and
 * answered on the main thread; the network runs on the background queue.
 */
public class ThemeListLoader {
    /**
     * Sent as the size parameter of every request.
     */
    private static final int PAGE_SIZE = 24;
    private static ThemeListLoader instance;

    /**
     * Raw JSON of page 1 per type, replayed by LoadCache; later pages are not stored.
     */
    private final Map<String, JSONObject> firstPages = new HashMap<>();
    /**
     * Last page number delivered per type; a LoadMore asks for the one after it.
     */
    private final Map<String, Integer> pages = new HashMap<>();
    /**
     * Whether the server reported a further page. There is no entry until the type's first reply.
     */
    private final Map<String, Boolean> hasMore = new HashMap<>();
    /**
     * Types with a LoadMore in flight, so repeated triggers send one request.
     */
    private final Set<String> loadingMore = new HashSet<>();

    public static ThemeListLoader getInstance() {
        if (instance == null) {
            instance = new ThemeListLoader();
        }
        return instance;
    }

    /**
     * LoadCache: the cached first page, else the network's; Refresh: the first page from the
     * network; LoadMore: the next page (ignored while one is loading; after the last page an
     * empty page with no next page).
     */
    public void load(final String type, final DataRequest.ResultCallback<PageResult> callback,
                     DataRequest.RequestType requestType, Object extra) {
        // Refresh is never more, so it always fetches page 1 and, on success, replaces the stored
        // first page.
        final boolean more = requestType == DataRequest.RequestType.LoadMore;
        if (requestType == DataRequest.RequestType.LoadCache && firstPages.containsKey(type)) {
            JSONObject json = firstPages.get(type);
            // Replaying the first page resets paging to 1, so the next LoadMore asks for page 2
            // even if later pages were delivered before.
            pages.put(type, 1);
            hasMore.put(type, json.optBoolean("hasMore"));
            callback.onPageParsed(json, ItemPageResult.parse(json));
            return;
        }
        // Boolean.FALSE.equals is false for a missing entry, so a LoadMore before any reply is not
        // treated as the end.
        if (more && Boolean.FALSE.equals(hasMore.get(type))) {
            callback.onPageParsed(null, new ItemPageResult(new ArrayList<>(), false));
            return;
        }
        // Set.add returns false while a LoadMore for this type is pending, and the duplicate is
        // dropped with no callback.
        if (more && !loadingMore.add(type)) {
            return;
        }
        // A LoadMore with no recorded page fetches page 1. For example, after pages 1 and 2 the
        // map holds 2, so this asks for page 3.
        final int page = more && pages.containsKey(type) ? pages.get(type) + 1 : 1;
        DataRequest.fetchAsync("type=" + type + "&page=" + page + "&size=" + PAGE_SIZE,
                new DataRequest.PageCallback() {
                    @Override
                    public void onPage(JSONObject result) {
                        // Cleared before the null check, so a failed LoadMore can be retried.
                        if (more) {
                            loadingMore.remove(type);
                        }
                        if (result == null) {
                            callback.onLoadFailed(null, -1, null);
                            return;
                        }
                        // Page 1 is stored whichever path fetched it: LoadCache, Refresh, or a
                        // LoadMore with no prior page.
                        if (page == 1) {
                            firstPages.put(type, result);
                        }
                        // A failed fetch returns above without touching these maps, so the same
                        // page is requested again next time.
                        pages.put(type, page);
                        hasMore.put(type, result.optBoolean("hasMore"));
                        callback.onPageParsed(result, ItemPageResult.parse(result));
                    }
                });
    }
}
