/*
 * Turns a server page into the ResultItems ThemeListLoader hands to its callback. From each theme
 * it reads only package, preview and downloads, and from the page only the hasMore flag.
 */
package com.telbenex.launcher.theme.base.result.data;

import com.telbenex.launcher.theme.base.result.ResultItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of themes as the server sends it: {"hasMore":bool,"themes":[{"package","downloads",
 * "preview",...}]}. The package name is the item's name, which opens its store page.
 */
public class ItemPageResult extends PageResult {

    public ItemPageResult(List<ResultItem> items, boolean hasNextPage) {
        super(items, hasNextPage);
    }

    public static ItemPageResult parse(JSONObject json) {
        List<ResultItem> items = new ArrayList<>();
        JSONArray themes = json.optJSONArray("themes");
        // A missing "themes" array yields an empty page rather than an error.
        for (int i = 0; themes != null && i < themes.length(); i++) {
            JSONObject theme = themes.optJSONObject(i);
            ResultItem item = new ResultItem();
            item.setName(theme.optString("package"));
            item.setIconUrl(theme.optString("preview"));
            // optInt gives 0 when "downloads" is absent.
            item.setDownloadCount(theme.optInt("downloads"));
            items.add(item);
        }
        // A missing "hasMore" reads as false, which ends paging for that list type.
        return new ItemPageResult(items, json.optBoolean("hasMore"));
    }
}
