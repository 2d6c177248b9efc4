/*
 * Holds theme items together with a more-pages flag and the page number they end at. LoadManager
 * builds one per fetched page through parse, and one cumulative instance per key for its cache.
 */
package com.telbenex.launcher.theme.base.detail.data;

import com.telbenex.launcher.theme.base.detail.ThemeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of themes, or the pages loaded so far; page is the last page in it.
 */
public class ListResult extends LoadResult {
    private final boolean hasMore;
    /**
     * Package-private so LoadManager can read it and request page + 1 next.
     */
    final int page;

    public ListResult(List<ThemeInfo> items, boolean hasMore, int page) {
        super(items);
        this.hasMore = hasMore;
        this.page = page;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    /**
     * Parses the server's {"hasMore":bool,"themes":[{"package","author","downloads","recommend",
     * "preview"}]}; the package name is the theme's name, which opens its store page.
     */
    static ListResult parse(JSONObject json, int page) {
        List<ThemeInfo> items = new ArrayList<>();
        JSONArray themes = json.optJSONArray("themes");
        // A missing "themes" array leaves the list empty. The null check in the loop condition
        // stops the loop before length() is called.
        for (int i = 0; themes != null && i < themes.length(); i++) {
            JSONObject theme = themes.optJSONObject(i);
            ThemeInfo info = new ThemeInfo();
            // optString gives an empty string for a missing field, and optInt below gives 0 for a
            // missing "downloads" or "recommend".
            info.setName(theme.optString("package"));
            info.setAuthor(theme.optString("author"));
            info.setIconUrl(theme.optString("preview"));
            info.setDownloadCount(theme.optInt("downloads"));
            info.setRecommendType(theme.optInt("recommend"));
            items.add(info);
        }
        // A missing "hasMore" reads as false, so such a page is treated as the last one.
        return new ListResult(items, json.optBoolean("hasMore"), page);
    }
}
