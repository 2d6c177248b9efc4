/*
 * Copies one ad's fields out of its JSON object in the constructor and fixes its expiry time at
 * that moment.
 */
package com.cmcm.picks.internal.model;

import org.json.JSONObject;

/**
 * One ad from the picks server. It expires ttl seconds after it was parsed.
 */
public class Ad {
    private String id;
    private String title;
    private String description;
    private String picUrl;
    private String clickUrl;
    private String vastUrl;
    private int type;
    private long expireTime;

    public Ad(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("desc");
        picUrl = json.optString("pic_url");
        clickUrl = json.optString("click_url");
        // With no vast_url the field stays null, while the other strings fall back to empty
        // strings through optString.
        vastUrl = json.optString("vast_url", null);
        type = json.optInt("type");
        // With no ttl the ad lasts 3600 seconds: parsed at t ms, it expires at t + 3,600,000.
        expireTime = System.currentTimeMillis() + json.optLong("ttl", 3600) * 1000;
    }

    public boolean isValid() {
        // Compares wall-clock time, so the ad turns invalid once expireTime passes and stays that
        // way.
        return System.currentTimeMillis() < expireTime;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getVastUrl() {
        return vastUrl;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Logs only id, title and type.
        return "Ad{id='" + id + "', title='" + title + "', type=" + type + "}";
    }
}
