/*
 * Serializable record of one theme's listing data, filled through setters and read by the list
 * adapter for its author, download count, icon URL, recommend type, order and downloaded state.
 * The static formatDownloadCount turns a raw count into the short label shown under each cell of
 * the list.
 */
package com.telbenex.launcher.theme.base.detail;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class ThemeInfo implements Serializable {
    private String themeId;
    private String name;
    private String author;
    private String category;
    private String iconUrl;
    private String bannerUrl;
    private String fileUrl;
    private String downloadUrl;
    private String sourceUrl = null;
    private String checksum = null;
    private String detailUrl;
    private String title;
    private List tags;
    /**
     * The adapter reads 1 as the plain recommend badge and 2 as the 3D badge; any other value,
     * including this default 0, hides the badge.
     */
    private int recommendType = 0;
    private int downloadCount;
    private int version;
    private long timestamp;
    /**
     * -1 until ThemeListAdapter.updateItems assigns a row-based value such as 11, 12 or 13.
     */
    private int order = -1;
    private int status = 0;
    /**
     * Transient, so it is not written during serialization and a deserialized copy reads false.
     */
    private transient boolean downloaded;

    private String label = null;

    /**
     * 将download count按百向下取整并加上 + 号
     */
    public static String formatDownloadCount(int downloadCount) {
        String string;
        // Worked values: 150 gives "100+", 250 gives "200+", and 12345 gives "12,300+". Every
        // count below 200, including zero and negatives, prints "100+".
        if (downloadCount < 200) {
            string = "100+";
        } else {
            // Integer division drops the last two digits before multiplying back, e.g. 1999 / 100
            // = 19, and 19 * 100 = 1900.
            int firstDigit = (downloadCount / 100) * 100;
            // DecimalFormat built from a pattern takes its grouping symbol from the default
            // locale, so the separator in "12,300+" can differ by device locale.
            NumberFormat format = new DecimalFormat("#,###");
            string = format.format(firstDigit) + "+";
        }
        return string;
    }

    public int getOrder() {
        return order;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setThemeId(String id) {
        this.themeId = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setRecommendType(int recommendType) {
        this.recommendType = recommendType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setIconUrl(String url) {
        this.iconUrl = url;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setDownloadCount(int count) {
        this.downloadCount = count;
    }

    public void setDownloadUrl(String url) {
        this.downloadUrl = url;
    }

    public void setSourceUrl(String url) {
        this.sourceUrl = url;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public int getRecommendType() {
        return recommendType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTags(List tags) {
        this.tags = tags;
    }

    public String getName() {
        return this.name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
